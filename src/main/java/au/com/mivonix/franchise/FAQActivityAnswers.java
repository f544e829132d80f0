/*
 * Shows one FAQ question and its answer, found in the FAQ structure already cached on NoQ. The
 * "categoryId" and "questionId" extras, each 0 when absent, pick the first category with a
 * matching id and then the first matching item inside it. No request is made here, so the screen
 * relies on an earlier one having stored the FAQ.
 */
package au.com.mivonix.franchise;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppFaqCategory;
import au.com.mivonix.franchise.webservices.objects.AppFaqItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQActivityAnswers extends NoQMenu {
    private static final String TAG = "FAQActivity";
	/**
	 * The field is static, so all instances share it, and it is set on each onCreate before the
	 * lookup.
	 */
	private static NoQ noq;
	private int questionId;
	private int categoryId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          
          setContentView(R.layout.faq_answer);
      	
          noq = (NoQ) getApplicationContext();
          categoryId = getIntent().getIntExtra("categoryId", 0);
          questionId = getIntent().getIntExtra("questionId", 0);
          
          Button myBackButton = (Button)findViewById(R.id.back);
          myBackButton.setOnClickListener( new View.OnClickListener() {
        	  public void onClick(View v) {
        		  FAQActivityAnswers.this.finish();
        	  }
          });
          
          TextView textTitle = (TextView) findViewById(R.id.title);
          textTitle.setText("FAQ");
          
          List<NameValuePair> params = new ArrayList<NameValuePair>();
  		
  		try {
  			params.add(new BasicNameValuePair("version", "\"" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "\""));
  		} catch (PackageManager.NameNotFoundException e) {
  			Log.e(TAG, e.getMessage(), e);
  		}
		
          int i;
          AppFaqCategory category = null;
          // This is a linear search, and break keeps the first category with the id.
          AppFaqCategory[] categories = noq.getFaq().getCategories();
		  for (i = 0; i < categories.length; i++) {
				if (categories[i].getId() == categoryId) {
					category = categories[i];
					break;
				}
		  }
		  
		  AppFaqItem question = null;
		  
		  // The item search looks only inside the category found above.
		  for (i = 0; i < category.getItems().length; i++) {
				if (category.getItems()[i].getId() == questionId) {
					question = category.getItems()[i];
					break;
				}
		  }

        TextView textViewQuestion = (TextView) findViewById(R.id.textViewQuestion);
        TextView textViewAnswer = (TextView) findViewById(R.id.textViewAnswer);
        // The question and answer are set as plain text, not parsed as HTML.
        textViewQuestion.setText(question.getQuestion());
        textViewAnswer.setText(question.getAnswer());
        

	  }
}
