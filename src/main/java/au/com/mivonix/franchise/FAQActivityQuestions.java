/*
 * Shows the questions of one FAQ category as a numbered, tappable table and opens the answer
 * screen for the tapped question. onCreate reads the category id from the launching intent, wires
 * the back button, then calls displayQuestions. displayQuestions looks that id up among the
 * categories held by the application object. Each question adds one row and one divider to the
 * table, and tapping a row launches FAQActivityAnswers with both the category id and that
 * question's id.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppFaqCategory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQActivityQuestions extends NoQMenu {
	private static NoQ noq;
	private static final String TAG = "FAQActivity";
	private int categoryId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		// noq is static and is set here, before displayQuestions reads the FAQ data from it.
		noq = (NoQ) getApplicationContext(); 
		
		// A missing extra gives 0, which is then matched like any other category id.
		categoryId = getIntent().getIntExtra("categoryId", 0);
		
		Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FAQActivityQuestions.this.finish();
            }
        });
        
        TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("FAQ");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			params.add(new BasicNameValuePair("version", "\""
					+ this.getPackageManager().getPackageInfo(
							this.getPackageName(), 0).versionName + "\""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		displayQuestions();
	}
	
	public void displayQuestions() {
		final AppFaqCategory[] categories = noq.getFaq().getCategories();
		AppFaqCategory category = null;
		// The search is linear, so the first category with a matching id wins and any later
		// duplicates are ignored.
		for (int i=0; i<categories.length; i++) {
			if (categories[i].getId() == categoryId) {
				category = categories[i];
				break;
			}
		}
		for (int i=0; i<category.getItems().length; i++) {
			
			final TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1);
			
			TableRow tr = (TableRow) LayoutInflater.from(
				    getBaseContext()).inflate(R.layout.table_hr, null);
			
			// Copying the id into a final local gives each row's listener its own question id
			// rather than the changing loop index.
			final int questionId = category.getItems()[i].getId();
			tr.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent intent = new Intent(FAQActivityQuestions.this, FAQActivityAnswers.class);
	                intent.putExtra("categoryId", categoryId);
	                intent.putExtra("questionId", questionId);
	                startActivity(intent);
	            }
	        });
			
			// Setting data.
	        TextView tv = (TextView) tr.findViewById(R.id.faqTableRowText);
	        // i+1 is added as ints before the string join, so the first question reads "1. " and
	        // the third "3. ".
	        tv.setText(i+1 + ". " + category.getItems()[i].getQuestion());
			
			// Rows are appended and never cleared, so each call adds the full list again.
			tl.addView(tr, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			
			View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.table_hr_divider, null);
			tl.addView(v);
		}
	}
}
