/*
 * Collects a delivery address and returns it to the caller through setResult with the extras
 * "deliveryAddress" and "saveAddress". If the signed-in member has a saved street address, a
 * dialog offers it first: Yes returns it at once, and No opens the entry form. The form's accept
 * button joins five fields with " , ", the same format the saved address uses. A background task
 * reverse-geocodes a Location, first with the platform Geocoder and then through an HTTP geocoding
 * web service parsed with Gson. Its onPostExecute fills the form fields on the UI thread.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.GeocodeResult;
import au.com.mivonix.franchise.webservices.objects.GeocodeResult.AddressComponents;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class VerifyAddress extends NoQMenu {

	static final String TAG = "VerifyAddress";
	private NoQ noq;
	/**
	 * Changes only through the toggle wired in showLayout, so the saved-address shortcut, taken
	 * before the form is shown, always returns false.
	 */
	private boolean saveAddress = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_address);

		noq = (NoQ) getApplication();

		// Setup the back button
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Setup the header description
		((TextView) findViewById(R.id.viewDescription)).setText("Delivery");        


        // Requires an authenticated member; the saved address is detected by a non-null street
        // address alone.
        AppMember member = noq.getAuthenticateUserResponse().getMember();
        
        if (member.getStreetAddress()!= null) {       			
            // Joined with " , " like the form output, so callers receive one format; the dialog
            // message replaces each comma with a line break for display.
            final String fullsavedAddress = member.getStreetAddress()+" , "+member.getSuburb()+" , "+member.getState()+" , "+member.getPostcode()+" , "+member.getContactPhone();
        	        	
            new AlertDialog.Builder(VerifyAddress.this)
            .setTitle(R.string.saved_address_available_header)
            .setMessage(getResources().getString(R.string.saved_address_available_message)+fullsavedAddress.replace(',', '\n'))
            .setPositiveButton(R.string.saved_address_available_OK, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// User clicked Yes so set the delivery address as the saved one
				Intent intent = VerifyAddress.this.getIntent();
				intent.putExtra("deliveryAddress", fullsavedAddress);
				intent.putExtra("saveAddress", saveAddress);
				VerifyAddress.this.setResult(RESULT_OK, intent);
				VerifyAddress.this.finish();
			}})
			.setNegativeButton(R.string.saved_address_available_notOK, new DialogInterface.OnClickListener() {			

			public void onClick(DialogInterface dialog, int whichButton) {
				// User clicked No so load the layout to allow user to input the address fields
				showLayout();
			}})
			.show();

        } else {
        	// There is no saved address so load the layout to allow user to input the address fields
        	showLayout();
        } 
	}

	/**
	 * A null address (nothing found) changes nothing. Otherwise the street is built from number
	 * and road, e.g. "12" and "High St" give "12 High St", and the suburb prefers the sub-admin
	 * area over the locality.
	 */
	private void onReceiveCurrentAddress(Address myAddress) {
		if (myAddress != null) {

			EditText streetAddress = (EditText) findViewById(R.id.streetAddressValue);
			EditText suburb = (EditText) findViewById(R.id.suburbValue);
			EditText state = (EditText) findViewById(R.id.stateValue);
			EditText postCode = (EditText) findViewById(R.id.postCodeValue);

			streetAddress.setText(myAddress.getSubThoroughfare() + " " + myAddress.getThoroughfare());
			if (myAddress.getSubAdminArea() != null) {
				suburb.setText(myAddress.getSubAdminArea());
			} else {
				suburb.setText(myAddress.getLocality());
			}
			state.setText(myAddress.getAdminArea());
			postCode.setText(myAddress.getPostalCode());

			// Show the layout
			showLayout();
		}
	}

	/**
	 * Only reads the form fields and attaches listeners to the layout set in onCreate; calling it
	 * again replaces those listeners.
	 */
	private void showLayout() {

		// Setup the toggle button to allow the address to be saved for next time.
		final EditText streetAddress = (EditText) findViewById(R.id.streetAddressValue);
		final EditText suburb = (EditText) findViewById(R.id.suburbValue);
		final EditText state = (EditText) findViewById(R.id.stateValue);
		final EditText postCode = (EditText) findViewById(R.id.postCodeValue);
		final EditText contactPhone = (EditText) findViewById(R.id.contactNumberValue);
		ToggleButton saveAddressButton = (ToggleButton)findViewById(R.id.saveAddressButton); 		
		saveAddressButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked){
		            saveAddress = true;
		        }else{
		        	saveAddress = false;
		        }
		    }
		});
		
		final Button acceptAddressButton = (Button) findViewById(R.id.acceptAddressButton);
		// Gives initial focus to the accept button rather than to one of the text fields.
		acceptAddressButton.requestFocus();
		acceptAddressButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StringBuilder builder = new StringBuilder();
				if (allFieldsFilled()) {
					builder.append(streetAddress.getText() + " , ");
					builder.append(suburb.getText() + " , ");
					builder.append(state.getText() + " , ");
					builder.append(postCode.getText() + " , ");
					builder.append(contactPhone.getText());
					Log.d(TAG, "Address is : " + builder.toString());
				} else {
					Toast.makeText(VerifyAddress.this, "Please fill in all fields",	Toast.LENGTH_SHORT).show();
				}

				// The builder stays empty when any field is blank, so this check is what stops the
				// result. Filled fields such as all "a" give "a , a , a , a , a".
				if (builder.length() > 1) {
					Intent intent = VerifyAddress.this.getIntent();
					intent.putExtra("deliveryAddress", builder.toString());
					intent.putExtra("saveAddress", saveAddress);
					VerifyAddress.this.setResult(RESULT_OK, intent);
					finish();
				}
			}

			// Each field needs at least one character; text made only of spaces counts as filled.
			private boolean allFieldsFilled() {
				return (streetAddress.getText().length() >= 1
						&& suburb.getText().length() >= 1
						&& state.getText().length() >= 1
						&& postCode.getText().length() >= 1
						&& contactPhone.getText().length() >= 1);
			}
		});
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread and doInBackground resolves the
	 * address off it. onPostExecute then dismisses the dialog and hands the Address to
	 * onReceiveCurrentAddress.
	 */
	private class AsyncGetAddressFromLocation extends
			AsyncTask<Location, Void, Address> {
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new NoQProgressDialog(VerifyAddress.this,
					R.drawable.loading_logo);
			dialog.show();
		}

		@Override
		protected Address doInBackground(Location... params) {
			List<Address> returnedAddress = null;
			try {
				// Asks the platform Geocoder for at most one match; an IOException is logged and
				// leaves returnedAddress null, which sends control to the web fallback.
				returnedAddress = new Geocoder(VerifyAddress.this)
						.getFromLocation(params[0].getLatitude(),
								params[0].getLongitude(), 1);
			} catch (IOException e) {
				Log.e(TAG, "Exception", e);
			}

			Address mAddress;
			if (returnedAddress == null || returnedAddress.size() <= 0) {
				// Fall back to the Google geocoding web service
				String getURL = null;

				try {
					// Latitude and longitude are encoded together as one parameter, e.g.
					// "-33.8,151.2" becomes "-33.8%2C151.2".
					getURL = "http://maps.googleapis.com/maps/api/geocode/json?sensor=true&latlng="
							+ URLEncoder.encode(params[0].getLatitude() + ","
									+ params[0].getLongitude(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					Log.e(TAG, e1.getMessage(), e1);
				}

				HttpURLConnection con = null;
				InputStream is = null;
				try {
					con = (HttpURLConnection) new URL(getURL).openConnection();
					// Waits up to 10 seconds for data and 15 seconds for the connection.
					con.setReadTimeout(10000 /* milliseconds */);
					con.setConnectTimeout(15000 /* milliseconds */);
					con.setRequestMethod("GET");
					con.addRequestProperty("Accept", "application/json");
					con.connect();
					is = con.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					rd.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				con.disconnect();
				String json = sb.toString();

				Log.d(TAG, "Geocoder response: " + json);
				// Parses the whole response into a GeocodeResult; only the components of the first
				// result are read.
				JsonObject result = (JsonObject) new JsonParser().parse(json);
				Gson gson = new Gson();
				GeocodeResult geocodeResult = gson.fromJson(result,	GeocodeResult.class);
				geocodeResult.getStatus();

				AddressComponents[] firstAddressComponents = geocodeResult.getResults()[0].getAddress_components();
				mAddress = new Address(new Locale("Australia"));
				// Copies each component into the Address by its first matching type. The state
				// uses the short name and the other fields use the long name. The sub-admin area
				// is never set here, so the form's suburb comes from the locality.
				for (AddressComponents component : firstAddressComponents) {
					if (hasType(component.getTypes(), "street_number")) {
						mAddress.setSubThoroughfare(component.getLong_name());
					} else if (hasType(component.getTypes(), "route")) {
						mAddress.setThoroughfare(component.getLong_name());
					} else if (hasType(component.getTypes(), "locality")) {
						mAddress.setLocality(component.getLong_name());
					} else if (hasType(component.getTypes(), "administrative_area_level_1")) {
						mAddress.setAdminArea(component.getShort_name());
					} else if (hasType(component.getTypes(), "postal_code")) {
						mAddress.setPostalCode(component.getLong_name());
					}
				}
			} else {
				Log.d(TAG, "Got address from Android Geocoder");
				mAddress = returnedAddress.get(0);
			}
			return mAddress;
		}

		/**
		 * Linear scan that returns true as soon as one type string equals componentName exactly.
		 */
		private boolean hasType(String[] types, String componentName) {
			boolean componentSet = false;
			for (String type : types) {
				if (type.equals(componentName)) {
					componentSet = true;
					break;
				}
			}
			return componentSet;
		}

		@Override
		protected void onPostExecute(Address result) {
			// Runs on the UI thread, so it can safely dismiss the dialog and update the form
			// fields.
			dialog.dismiss();
			onReceiveCurrentAddress(result);
		}
	}

}
