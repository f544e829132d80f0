/*
 * Runs the sign-up screen. Creation first requests the security question list and builds the form
 * only when that list arrives. The same completion callback later receives the account-creation
 * result, and the two are told apart by whether "d" is an array or an object. The PIN is chosen
 * through two PinVerificationActivity runs, PIN_ENTRY then PIN_VERIFY, which share unverifiedPin
 * with the sign-up button. A successful sign-up opens LoginActivity with the email filled in.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JoinNoQActivity extends NoQMenu {

	private static final String TAG = "JoinNoQActivity";

	/**
	 * Request code for the second, confirming PIN entry.
	 */
	protected static final int PIN_VERIFY = 1;

	/**
	 * Request code for the first PIN entry.
	 */
	private static final int PIN_ENTRY = 0;

	/**
	 * Set when the form is submitted, so that the success branch of onBackgroundTaskCompleted can
	 * pass the email on to LoginActivity.
	 */
	protected String userEmail;
	
	/**
	 * Holds the first PIN entry until the confirmation is checked and is sent as userPin. It is
	 * reset to null on a mismatch or when confirmation is cancelled.
	 */
	private String unverifiedPin;
	
	/**
	 * Filled from the "Title" of each question before continueSignUp runs, so the picker dialog
	 * always has its items.
	 */
	private String[] securityQuestions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// No layout is set here, so the screen has no form until the response reaches
		// onBackgroundTaskCompleted. The task has no request code, so the reply is recognised by
		// its shape.
		new AsyncJsonGetTask(this).execute("GetSecurityQuestions");
		
	}
	
	/**
	 * Inflates the sign-up layout and wires every listener. It runs only after securityQuestions
	 * has been filled.
	 */
	private void continueSignUp() {
		setContentView(R.layout.joinscreen);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.viewDescription);
		title.setText("Sign Up");
		
		Button signInButton = (Button) findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(JoinNoQActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, PIN_ENTRY);
				finish();
			}
		});

		TextView userAgreementText = (TextView) findViewById(R.id.userAgreementLinkText);
		userAgreementText.setOnClickListener(new TextView.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "Launching user agreement");
				Intent intent = new Intent(JoinNoQActivity.this,
						InfoActivity.class);
				intent.putExtra("callId", "GetAboutContent");
				startActivity(intent);
			}
		});

		final EditText name = (EditText) findViewById(R.id.userNameEditText);
		final EditText email = (EditText) findViewById(R.id.userEmailEditText);
		final TextView securityPin = (TextView) findViewById(R.id.securityPinTextView);
		final EditText securityQuestion = (EditText) findViewById(R.id.securityQuestionEditText);
		final EditText securityAnswer = (EditText) findViewById(R.id.securityAnswerEditText);
		final EditText phoneNumber = (EditText) findViewById(R.id.phoneNumberEditText);

		// Tapping the PIN row starts the first entry, and onActivityResult carries the chain on
		// from there.
		findViewById(R.id.securityPinTableRow).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(JoinNoQActivity.this,
								PinVerificationActivity.class);
						intent.putExtra("pinEntryPrompt", "Enter PIN");
						intent.putExtra("extraSinglePinEntry", true);
						startActivityForResult(intent, PIN_ENTRY);
					}
				});

		securityQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is preselected (-1). The chosen index maps straight into
				// securityQuestions, and its title is copied into the field.
				new AlertDialog.Builder(JoinNoQActivity.this)
						.setTitle("Please select a security question")
						.setSingleChoiceItems(
								securityQuestions,
								-1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										securityQuestion.setText(securityQuestions[which]);
										dialog.dismiss();
									}
								}).create().show();
			}
		});

		Button signUpButton = (Button) findViewById(R.id.signUpButton);

		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone number is optional because allFieldsFilled does not check it. The
				// email must also pass Util.checkEmail.
				if (allFieldsFilled()
						&& Util.checkEmail(email.getText().toString())) {
					JsonObject json = new JsonObject();
					JoinNoQActivity.this.userEmail = email.getText()
							.toString();

					json.addProperty("Email", JoinNoQActivity.this.userEmail);
					json.addProperty("SecurityQuestion", securityQuestion
							.getText().toString());
					json.addProperty("SecurityAnswer", securityAnswer.getText()
							.toString());
					json.addProperty("Name", name.getText().toString());
					json.addProperty("ContactPhone", phoneNumber.getText().toString());
					json.addProperty("Origin", AppConfig.ORIGIN_ID);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("member", json.toString()));
					// After a mismatch or an unconfirmed new PIN, unverifiedPin is null and the PIN
					// row is empty, so allFieldsFilled refuses the form.
					params.add(new BasicNameValuePair("userPin", unverifiedPin));
					// The reply comes back to onBackgroundTaskCompleted and takes the object
					// branch of "d".
					new AsyncJsonGetTask(JoinNoQActivity.this).execute(
							"CreateUserAccountV2", params);
					// This toast shows as soon as the request starts, before any reply arrives.
					Toast.makeText(
							JoinNoQActivity.this,
							"Thanks for joining! Please check your e-mail inbox to verify your identity",
							Toast.LENGTH_LONG).show();;
				} else {
					Toast.makeText(
							JoinNoQActivity.this,
							"Please fill in all fields and verify your email address is correct",
							Toast.LENGTH_SHORT).show();
				}
			}

			// The PIN row counts as filled only while it shows "****", which happens after a
			// matching confirmation.
			private boolean allFieldsFilled() {
				return name.getText().length() >= 1
						&& email.getText().length() >= 1
						&& securityPin.getText().length() >= 1
						&& securityQuestion.getText().length() >= 1
						&& securityAnswer.getText().length() >= 1;
			}

		});

	}
	
	/**
	 * Both requests end here. For example, {"d":[{"Title":"Q1"}]} fills the question list and
	 * builds the form, while {"d":{"errorMessage":""}} counts as a successful sign-up.
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object response) {
		
		JsonParser parser = new JsonParser();
		String json = (String) response;
		JsonObject jsonObject = (JsonObject) parser.parse(json);
		
		if (jsonObject.get("d").isJsonArray()) {
			JsonArray securityQuestions = jsonObject.get("d").getAsJsonArray();
			// The array is sized to the reply, so an empty list gives a dialog with no choices.
			this.securityQuestions = new String[securityQuestions.size()];
			for (int i = 0; i < securityQuestions.size(); i++) {
				this.securityQuestions[i] = securityQuestions.get(i).getAsJsonObject().get("Title").getAsString();
			}
			continueSignUp();
		} else {
			String error = jsonObject.get("d").getAsJsonObject().get("errorMessage").getAsString();
			
			// An empty errorMessage means the account was created, and any other text is shown to
			// the user as an error.
			if (error.equals("")) {
				showSuccessDialog();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra(LoginActivity.EXTRA_USER_EMAIL, this.userEmail);
				startActivity(intent);
				finish();
			} else {
				showErrorDialog(error);
			}
		}
	}

	private void showSuccessDialog() {
		Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
	}

	private void showErrorDialog(String errorMessage) {
		Toast.makeText(this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Cancelling the first entry changes nothing. A confirmed first entry is stored, and the
	 * returned intent is relaunched with the prompt "Re-enter PIN" under PIN_VERIFY.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PIN_ENTRY) {
			if (resultCode == RESULT_OK) {
				this.unverifiedPin = data
						.getStringExtra("extraPin");
				data.putExtra("pinEntryPrompt", "Re-enter PIN");
				startActivityForResult(data, PIN_VERIFY);
			}
		} else if (requestCode == PIN_VERIFY) {
			if (resultCode == RESULT_OK) {
				String verifiedPin = data
						.getStringExtra("extraPin");
				// On a match the row shows only a mask, while the real PIN stays in unverifiedPin
				// for submission.
				if (this.unverifiedPin.equals(verifiedPin)) {
					TextView securityPin = (TextView) findViewById(R.id.securityPinTextView);
					securityPin.setText("****");
					securityPin.setTextColor(getResources().getColor(R.color.almostblack));
				} else {
					Toast.makeText(this, "PINs did not match, please try again",
							Toast.LENGTH_SHORT).show();
					this.unverifiedPin = null;
					((TextView) findViewById(R.id.securityPinTextView)).setText("");
				}
			} else {
				// A new PIN left unconfirmed is dropped like a mismatch, not sent unconfirmed.
				this.unverifiedPin = null;
				((TextView) findViewById(R.id.securityPinTextView)).setText("");
			}
		}
	}
}
