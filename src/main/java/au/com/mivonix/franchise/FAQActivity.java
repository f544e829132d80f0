/*
 * Lists the FAQ categories as tappable table rows and opens FAQActivityQuestions for the tapped
 * category. onCreate fetches the FAQ structure through the web service named by the "callId"
 * extra, sending the app's version name, but only when NoQ holds no FAQ yet.
 * onBackgroundTaskCompleted stores the reply on NoQ, and displayCategories then draws the rows
 * from it. The cached FAQ stays on NoQ for the answer screen to read. parseFAQJson and jsonIterate
 * render raw Gson JSON into a LinearLayout, and FAQCategories is a list adapter over the category
 * array.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppFaqCategory;
import au.com.mivonix.franchise.webservices.objects.AppFaqStructure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQActivity extends NoQMenu {
    private static final String TAG = "FAQActivity";
	/**
	 * The field is static, so every instance shares the value set by the latest onCreate.
	 */
	private static NoQ noq;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          noq = (NoQ) getApplicationContext();
          
          setContentView(R.layout.faq);
      	
          Button myBackButton = (Button)findViewById(R.id.back);
          myBackButton.setOnClickListener( new View.OnClickListener() {
        	  public void onClick(View v) {
        		  FAQActivity.this.finish();
        	  }
          });
          
          TextView textDescription = (TextView) findViewById(R.id.viewDescription);
          textDescription.setText("FAQ");
          
  		String webserviceCall = getIntent().getStringExtra("callId");
  		
        List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try {
			// The version name is sent as a quoted string; if the package info cannot be found,
			// the request goes without it.
			params.add(new BasicNameValuePair("version", "\"" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "\""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// A FAQ already cached on NoQ is shown without a request, so the first load also serves
		// later visits.
		if (noq.getFaq() == null) {
			// This task has no request code, so onBackgroundTaskCompleted treats any reply as the
			// FAQ structure.
			new AsyncJsonGetTask(this).execute(webserviceCall, params, AppFaqStructure.class);
		} else {
			this.displayCategories();
		}

	  }
    
    public void onBackgroundTaskCompleted(int requestCode, Object response) {
		AppFaqStructure faq = (AppFaqStructure)response;
		noq.setFaq(faq);
        
         this.displayCategories();
    }
    
    public void displayCategories() {
        AppFaqCategory[] categories = noq.getFaq().getCategories();
        
		for (int i = 0; i < categories.length; i++) {
			// Each category adds a row and then a divider row to the same table. For example,
			// categories Ordering and Payment give "1. Ordering", a divider, "2. Payment" and a
			// divider.
			final TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1);
			TableRow tr = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.table_hr, null);
			
			tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			// Copied to a final local so that each row's listener keeps its own category id.
			final int categoryId = categories[i].getId();
			tr.setOnClickListener(new View.OnClickListener() {
        		  
				public void onClick(View v) {
					Intent intent = new Intent(FAQActivity.this, FAQActivityQuestions.class);
					intent.putExtra("categoryId", categoryId);

					startActivity(intent);
				}
			  });
			TextView tv = (TextView) tr.findViewById(R.id.faqTableRowText);
			tv.setText((i + 1) + ". " + categories[i].getTitle());
			tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			
			// Rows are appended, so calling this twice on the same layout lists the categories
			// twice.
			tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			TableRow v = (TableRow) LayoutInflater.from(
					getBaseContext()).inflate(R.layout.table_hr_divider, null);
			tl.addView(v);
		}
    }

	public void parseFAQJson(JsonObject jsonObject, LinearLayout contentView) {
		jsonObject.get("Categories").getAsJsonArray().get(0).getAsJsonObject().get("Title");
		
		// Only each category's Title is written, as bold "Title : " text.
		for (JsonElement jo : jsonObject.get("Categories").getAsJsonArray()) {
			TextView textView = new TextView(this);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setText(jo.getAsJsonObject().get("Title").getAsString() + " : ");
            contentView.addView(textView);
            
		}
		
	}
    
	/**
	 * Writes each key as bold text and recurses into arrays and nested objects; a plain value in
	 * an array is written as text.
	 */
	public void jsonIterate(JsonElement jsonObject, LinearLayout contentView) {
	    // Example: {"a":1,"b":[2]} writes a bold "a : ", a plain "1", a bold "b : " and then a
	    // plain "2".
	    if (jsonObject.isJsonObject()) {
	        for (Map.Entry<String, JsonElement> entry : ((JsonObject)jsonObject).entrySet()) {
	            if (entry.getValue().isJsonArray() || entry.getValue().isJsonObject()) {
	            	TextView textView = new TextView(this);
	    			textView.setTypeface(null, Typeface.BOLD);
	    			textView.setText(entry.getKey() + " : ");
	                contentView.addView(textView);
	                jsonIterate(entry.getValue(), contentView);
	            } else {
	            	TextView textView = new TextView(this);
	    			textView.setTypeface(null, Typeface.BOLD);
	    			textView.setText(entry.getKey() + " : ");
	                contentView.addView(textView);
	                
	                // The value gets a view of its own below the key label.
	                textView = new TextView(this);
	                textView.setTypeface(null, Typeface.NORMAL);
	                // A JSON null shows as empty text, since getAsString cannot be used on it.
	                textView.setText(entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
	                contentView.addView(textView);
	            }
	            
	             
	        }
	             
	    } else if (jsonObject.isJsonArray()) {
	        // Array elements are written in order, with no label of their own.
	        for (JsonElement object : (JsonArray)jsonObject) {
	            jsonIterate(object, contentView);
	        }
	    } else {
	        // A plain value in an array is shown as its text.
	        TextView textView = new TextView(this);
	        textView.setText(jsonObject.isJsonNull() ? "" : jsonObject.getAsString());
	        contentView.addView(textView);
	    }
	}
	
	/**
	 * Builds a bold, single-line row per category, numbered from 1 like the table rows.
	 */
	class FAQCategories extends BaseAdapter {
		private final Context context;
	    private final AppFaqCategory[] values;
	    
	    private AppFaqCategory category;

	    public FAQCategories(Context context, AppFaqCategory[] values) {
	        this.context = context;
	        this.values = values;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// Holds only the category of the row built last.
			category = values[position];
			View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText((position + 1) + ". " + category.getTitle());
			tv.setTextColor(context.getResources().getColor(R.color.settings_headings));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setPadding(5, 5, 5, 5);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setHorizontallyScrolling(true);
			
			return view;
		}

	    @Override
		public int getCount() {
			return values.length;
		}

		public Object getItem(int position) {
			return values[position];
		}

		public long getItemId(int position) {
			// Ids are positions, not category ids.
			return position;
		}
	}
}
