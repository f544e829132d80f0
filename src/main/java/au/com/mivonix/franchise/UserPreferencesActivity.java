/*
 * Builds the settings screen: shows the installed version name, lets the user pick a search radius
 * and a result count from single-choice dialogs, opens an email chooser, the FAQ and the About
 * screens, and sets up the account row. Both dialogs read and write string values in the default
 * SharedPreferences under "search_radius" and "max_stores". After each write they empty the store
 * list held by the application object. onResume rebuilds the account row and the keep-signed-in
 * toggle from the login state, using the application object that onCreate stores in noq, so it
 * depends on onCreate having run first.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;

import java.util.ArrayList;

/**
 * Implements OnClickListener so the three setting rows share one onClick that dispatches on the
 * clicked view's id.
 */
public class UserPreferencesActivity extends NoQMenu implements OnClickListener {
	private static final String TAG = "UserPreferenceActivity";

	/**
	 * Application object cast in onCreate and read by onResume and the dialog callbacks.
	 */
	NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_layout);

		// Setup the back button
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Setup the header description
		((TextView) findViewById(R.id.viewDescription)).setText("Settings");

		// The cast throws ClassCastException unless the running Application instance is a NoQ.
		noq = (NoQ) getApplication();

		TableRow searchRadius = (TableRow) findViewById(R.id.searchRadiusTableRow);
		searchRadius.setOnClickListener(this);

		TableRow searchResults = (TableRow) findViewById(R.id.searchResultsTableRow);
		searchResults.setOnClickListener(this);

		TableRow contactNoQ = (TableRow) findViewById(R.id.contactNoQTableRow);
		contactNoQ.setOnClickListener(this);

		TextView version = (TextView) findViewById(R.id.versionTextView);
		// Looks up this app's own package; if the lookup fails, the error is logged and the
		// TextView keeps whatever text the layout gave it.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText(packageInfo.versionName);
		} catch (NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for the two preference rows, which open a dialog instead, so the check below
		// starts an activity only for the contact row.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.searchRadiusTableRow:
			Log.i(TAG, "Search radius row clicked");
			preferenceSelector(0);
			break;
		case R.id.searchResultsTableRow:
			Log.i(TAG, "Search results row clicked");
			preferenceSelector(1);
			break;
		case R.id.contactNoQTableRow:
			Log.i(TAG, "Launching Contact NoQ");
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mailbox.example" });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "Text");
			// Wraps the send intent in a chooser so the user picks which app sends the mail.
			intent = Intent.createChooser(intent, "Send mail...");
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Public with a single View parameter, the signature that layout onClick attributes require;
	 * passes "callId" = "GetFaqContent" to FAQActivity.
	 */
	public void onFaqClicked(View v) {
		startActivity(new Intent(this, FAQActivity.class).putExtra("callId", "GetFaqContent"));
	}

	public void onAboutClicked(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * Option 0 builds the search-radius dialog; any other value builds the results-count dialog.
	 */
	private void preferenceSelector(int option) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (option == 0) {
			builder.setTitle("Search radius (kms)");
			// The same string array supplies both the labels and the stored value, so the text the
			// user taps is exactly what gets saved.
			builder.setSingleChoiceItems(R.array.search_radii_values, getCheckedItem(0),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String[] values = getResources().getStringArray(R.array.search_radii_values);
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserPreferencesActivity.this);
							preferences.edit().putString("search_radius", values[which]).commit();
							// Replaces the application's store list with an empty one once the
							// setting has changed.
							noq.setStores(new ArrayList<>());
						}
					});
		} else {
			builder.setTitle("Results returned");
			builder.setSingleChoiceItems(R.array.store_query_values, getCheckedItem(1),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String[] values = getResources().getStringArray(R.array.store_query_values);
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UserPreferencesActivity.this);
							preferences.edit().putString("max_stores", values[which]).commit();
							noq.setStores(new ArrayList<>());
						}
					});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Maps the saved string back to its index in the matching array, e.g. if "search_radius"
	 * equals the third array entry it returns 2. With no saved value it returns 6 for the radius
	 * and 0 for results. A saved value not in the array returns -1, which leaves no item checked
	 * in the dialog.
	 */
	private int getCheckedItem(int selection) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		switch (selection) {
		case 0:
			String[] values = getResources().getStringArray(R.array.search_radii_values);
			String value = preferences.getString("search_radius", "");
			if (value.equals(""))
				return 6;
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(value))
					return i;
			break;
		case 1:
			values = getResources().getStringArray(R.array.store_query_values);
			value = preferences.getString("max_stores", "");
			if (value.equals(""))
				return 0;
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(value))
					return i;
			break;
		}

		return -1;
	}

	/**
	 * Runs on every resume, so a login or logout made on another screen is reflected when the user
	 * returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		TableRow accountRow = (TableRow) findViewById(R.id.accountTableRow);
		// Logged in: relabel the row, show the keep-signed-in row and divider, and make the row
		// open UserAccountSettings.
		if (noq.isLoggedIn()) {
			((TextView) findViewById(R.id.accountSettingText)).setText("My Account");
			findViewById(R.id.keepSignedInDivider).setVisibility(View.VISIBLE);
			findViewById(R.id.keepSignedInTableRow).setVisibility(View.VISIBLE);

			accountRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserPreferencesActivity.this, UserAccountSettings.class);
					startActivity(intent);
				}
			});
			final ImageView keepSignedInOnButton = (ImageView) findViewById(R.id.on_btn);
			final ImageView keepSignedInOffButton = (ImageView) findViewById(R.id.off_btn);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// One Editor is shared by both toggle listeners; each commit writes only the puts made
			// in that listener.
			final Editor preferencesEditor = preferences.edit();
			boolean keepSignedIn = preferences.getBoolean("keep_signed_in", false);
			keepSignedInOnButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					keepSignedInOnButton.setVisibility(View.GONE);
					keepSignedInOffButton.setVisibility(View.VISIBLE);
					// The on image being tapped turns the option off and removes the saved PIN and
					// email, as signing out does.
					preferencesEditor.putBoolean("keep_signed_in", false);
					preferencesEditor.putString("keep_signedin_pin", null);
					preferencesEditor.putString("keep_signedin_user", null);
					preferencesEditor.commit();
				}

			});
			keepSignedInOffButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					keepSignedInOffButton.setVisibility(View.GONE);
					keepSignedInOnButton.setVisibility(View.VISIBLE);
					preferencesEditor.putBoolean("keep_signed_in", true);
					// Stores the current member's PIN and email, so the authenticated response and
					// its member must be non-null whenever the user is logged in.
					preferencesEditor.putString("keep_signedin_pin", noq.getAuthenticateUserResponse().getMember().getPin());
					preferencesEditor.putString("keep_signedin_user", noq.getAuthenticateUserResponse().getMember().getEmail());
					preferencesEditor.commit();
				}

			});
			// Simulates a tap on the off image so it flips to the on state; this only works
			// because the off listener is attached above.
			if (keepSignedIn) {
				Log.i(TAG, "Keep signed in prefs set. Changing button state");
				keepSignedInOffButton.performClick();
			}

		} else {
			// Not logged in: the same row opens JoinNoQActivity instead.
			accountRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserPreferencesActivity.this, JoinNoQActivity.class);
					startActivity(intent);
				}
			});
		}
	}

}
