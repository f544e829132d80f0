package au.com.mivonix.franchise;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InfoActivity extends NoQMenu {
	
	private static final String TAG = "InfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String webserviceCall = getIntent().getStringExtra("callId");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			params.add(new BasicNameValuePair("version", "\""
					+ this.getPackageManager().getPackageInfo(
							this.getPackageName(), 0).versionName + "\""));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		new AsyncJsonGetTask(this).execute(webserviceCall, params);
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object response) {
		
		ScrollView scrollView = new ScrollView(this);
		LinearLayout contentView = new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);
		// The layout is built only once the response arrives, so the screen stays empty until the
		// request completes.
		setContentView(scrollView);
		scrollView.addView(contentView);
		JsonParser parser = new JsonParser();
		// The payload sits under "d" and must be a JSON object; getAsJsonObject throws otherwise.
		JsonObject content = ((JsonObject)parser.parse((String) response)).get("d").getAsJsonObject();
		
		jsonIterate(content, contentView);
	}
	
	
	/**
	 * Renders a JSON object as bold "key : " labels, each followed by its value as plain text.
	 * Arrays and nested objects list a bold label and then render each element or field in turn.
	 */
	public void jsonIterate (JsonElement jsonObject, LinearLayout contentView) {
		if (jsonObject.isJsonObject()) {
			Set<Entry<String, JsonElement>> entrySet = ((JsonObject)jsonObject).entrySet();
			for (Entry<String, JsonElement> entry : entrySet) {
				if (entry.getValue().isJsonArray() || entry.getValue().isJsonObject()) {
					TextView textView = new TextView(this);
					textView.setTypeface(null, Typeface.BOLD);
					textView.setText(entry.getKey() + " : ");
					contentView.addView(textView);
					jsonIterate(entry.getValue(), contentView);
				}
				else {
					TextView textView = new TextView(this);
					textView.setTypeface(null, Typeface.BOLD);
					textView.setText(entry.getKey() + " : ");
					contentView.addView(textView);
					textView = new TextView(this);
					textView.setTypeface(null, Typeface.NORMAL);
					// A JSON null shows as an empty value.
					textView.setText(entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
					contentView.addView(textView);
				}
			}
		}
		else if (jsonObject.isJsonArray()) {
			Iterator<JsonElement> iterator = ((JsonArray)jsonObject).iterator();
			while (iterator.hasNext()) {
				// Each element is rendered by its kind: an object, an array or a plain value.
				jsonIterate(iterator.next(), contentView);
			}
		}
		else {
			// A plain value in an array is shown as its text.
			TextView textView = new TextView(this);
			textView.setText(jsonObject.isJsonNull() ? "" : jsonObject.getAsString());
			contentView.addView(textView);
		}
	}
}
