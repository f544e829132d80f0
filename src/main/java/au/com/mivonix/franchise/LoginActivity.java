/*
 * Runs the sign-in screen. The email is taken from an intent extra or from the last saved user,
 * and tapping the PIN field checks that email before PIN entry starts and AuthenticateUser is
 * sent. Background replies are dispatched by request code. A success stores the response in the
 * shared NoQ application object. Ordinary failures are retried a fixed number of times. A blocked
 * account goes through a security question that resets the PIN to a random temporary value
 * (AuthenticateUserAndChangePin). After that, a new PIN is entered twice (NEW_PIN, NEW_PIN_VERIFY)
 * and set with UpdateUserPin.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NoQMenu implements 
View.OnClickListener {

	/**
	 * Counts failed attempts and is reset only when the limit is hit. With a limit of 2, the first
	 * two failures raise it to 1 and then 2, and the third failure closes the screen, so the user
	 * gets three attempts.
	 */
	private int retries = 0;

	/**
	 * The application object that keeps the authentication response for other screens.
	 */
	NoQ noq;

	private static final int NUMBER_OF_RETRIES = 2;

	/**
	 * JoinNoQActivity also uses this key to fill in the email after sign-up.
	 */
	public static final String EXTRA_USER_EMAIL = "userEmail";

	/**
	 * Extra key that carries the first new-PIN entry inside the intent sent through
	 * PinVerificationActivity, so that it is still present when NEW_PIN_VERIFY returns.
	 */
	private static final String UNVERIFIED_PIN = "unverifiedPin";

	private final String TAG = "LoginActivity";

	/**
	 * The PIN sent with the last AuthenticateUser request. It is copied into the member on
	 * success.
	 */
	private String userPin;

	/**
	 * Replies with this code are handled in the final else branch of onBackgroundTaskCompleted.
	 */
	private static final int AUTHENTICATE_USER = 2;

	/**
	 * Request codes for the two entries of a replacement PIN after an account is unblocked.
	 */
	private static final int NEW_PIN = 10;
	private static final int NEW_PIN_VERIFY = 11;

	/**
	 * Request code for the unblock request, whose reply is parsed as an AppMember.
	 */
	private static final int UNBLOCK_ACCOUNT = 1;

	/**
	 * Request code for UpdateUserPin, whose reply arrives as a raw JSON string.
	 */
	private static final int REQUEST_CODE_UPDATE_USER_PIN = 15;

	private static final int REQUEST_CODE_PIN_ENTRY = 0;

	private EditText userName;

	/**
	 * The confirmed new PIN. It is copied into the stored member only after the server accepts it.
	 */
	private String newPin;

	/**
	 * The random PIN set during unblocking, which UpdateUserPin later sends as the current PIN.
	 */
	private String tempPin;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// This cast only works when the application class is NoQ.
		noq = (NoQ) getApplicationContext();

		setContentView(R.layout.layout_login_screen);

		// User name
		userName = (EditText) findViewById(R.id.usernameText);

		// PIN
		TextView userPin = (TextView) findViewById(R.id.passwordText);
		userPin.setOnClickListener(this);

		// Cancel Button
		Button myCancelButton = (Button) findViewById(R.id.back);
		myCancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Title of the window
		TextView title = (TextView) findViewById(R.id.viewDescription);
		title.setText("Sign In");

		// Sign Up Button
		Button mySignUpButton = (Button) findViewById(R.id.signup);
		mySignUpButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						JoinNoQActivity.class);
				startActivity(intent);
			}
		});
		mySignUpButton.setFocusable(true);
		mySignUpButton.setFocusableInTouchMode(true);
		// Moving the initial focus to the sign-up button keeps it off the email field.
		mySignUpButton.requestFocus();

		// An explicit extra takes priority over the saved lastUser, and an empty saved value
		// leaves the field blank.
		String userEmail = getIntent().getStringExtra(EXTRA_USER_EMAIL);
		if (userEmail != null) {
			userName.setText(userEmail);
		} else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String lastUser = preferences.getString("lastUser", "");
			Log.d(TAG, "Last user from preferences: " + lastUser);
			if (lastUser.length() > 0) {
				userName.setText(lastUser);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "Login Activity called");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.passwordText) {
			EditText userName = (EditText) findViewById(R.id.usernameText);
			if (Util.checkEmail(userName.getText().toString())) {
				Intent intent = new Intent(this, PinVerificationActivity.class);
				intent.putExtra("extraSinglePinEntry", true);
				startActivityForResult(intent, REQUEST_CODE_PIN_ENTRY);
			} else {
				Toast t = Toast.makeText(
						v.getContext(),
						"Please check email address and try again",
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				// An invalid address is cleared so it can be typed again.
				userName.setText("");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PIN_ENTRY) {// 0
			if (resultCode == RESULT_OK) {
				userPin = data.getStringExtra("extraPin");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email", "\"" + userName.getText()
						.toString() + "\""));
				params.add(new BasicNameValuePair("userPin", "\"" + userPin + "\""));
				// The response class is passed so that the reply arrives as an
				// AuthenticateUserResponse.
				new AsyncJsonGetTask(this, AUTHENTICATE_USER).execute(
						"AuthenticateUser", params, AuthenticateUserResponse.class);
			}
		} else if (requestCode == NEW_PIN) { // 10
			if (resultCode == RESULT_OK) {
				String unverifiedPin = data
						.getStringExtra("extraPin"); // first
																			// entry
																			// of
																			// new
																			// PIN
				data.putExtra(UNVERIFIED_PIN, unverifiedPin);
				// The same intent is reused with its class reset, so that the verification result
				// carries both the first entry and the confirmation.
				data.setClass(this, PinVerificationActivity.class);
				data.putExtra("pinEntryPrompt", "Verify PIN");
				startActivityForResult(data, NEW_PIN_VERIFY);
			}
		} else if (requestCode == NEW_PIN_VERIFY) { // 11
			if (resultCode == RESULT_OK) {
				String unverifiedPin = data.getStringExtra(UNVERIFIED_PIN); // first
																			// entry
																			// of
																			// new
																			// PIN
				// confirmation PIN entered
				String confirmationPin = data.getStringExtra("extraPin");
				// On a mismatch the user is told and the new PIN is asked for again.
				if (unverifiedPin.equals(confirmationPin)) {
					// keep the new pin and execute UpdateUserPin
					newPin = confirmationPin;
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", "\"" + userName.getText()
							.toString() + "\""));
					// tempPin is the newUserPin sent by AuthenticateUserAndChangePin in checkUser,
					// so it is the account's current PIN at this point.
					params.add(new BasicNameValuePair("currentUserPin", "\"" + tempPin + "\""));
					params.add(new BasicNameValuePair("newUserPin", "\"" + confirmationPin
							+ "\""));
					new AsyncJsonGetTask(this, REQUEST_CODE_UPDATE_USER_PIN).execute(
							"UpdateUserPin", params);
				} else {
					Toast.makeText(this, "PINs did not match, please try again", Toast.LENGTH_SHORT).show();
					// Relaunching under NEW_PIN makes the next first entry overwrite
					// UNVERIFIED_PIN.
					data.putExtra("pinEntryPrompt", "Enter new PIN to unblock account");
					startActivityForResult(data, NEW_PIN);
				}
			}
		}
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object response){
		if (requestCode == UNBLOCK_ACCOUNT) {
			// A null reply is treated as a failed unblock.
			if (response == null) {
				// Handle failure
				Toast.makeText(this, "Failed to unblock account. Please try again or contact NoQ support.", Toast.LENGTH_LONG).show();
			} else {
				AppMember member = (AppMember) response;
				if (!member.isIsBlocked()) {
					AuthenticateUserResponse user = new AuthenticateUserResponse();
					user.setSuccess(true);
					user.setMember(member);
					noq.setAuthenticateUserResponse(user);
					Intent intent = new Intent(this, PinVerificationActivity.class);
					intent.putExtra("extraSinglePinEntry", true);
					intent.putExtra("pinEntryPrompt", "Enter new PIN to unblock account");
					startActivityForResult(intent, NEW_PIN);
				} else {
					Toast.makeText(this, "Account could not be unblocked. Contact NoQ support.", Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == REQUEST_CODE_UPDATE_USER_PIN) {
			try {
				// The reply is expected to look like {"d":true}. A missing or non-boolean "d"
				// throws JSONException, which is only logged and leaves the screen open.
				JSONObject json = new JSONObject((String) response);
				if (json != null && json.getBoolean("d")) {
					setResult(RESULT_OK);
					noq.getAuthenticateUserResponse().getMember().setPin(newPin);
					Toast.makeText(this, "PIN updated. Please login with the new PIN", Toast.LENGTH_LONG).show();
					finish();
				} else {
					setResult(RESULT_CANCELED);
					Toast.makeText(this, "An error occurred. PIN not changed", Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			// Any other request code is treated as an AuthenticateUser reply.
			AuthenticateUserResponse user = (AuthenticateUserResponse) response;
			if (user.getSuccess()) {
				Log.i(TAG, "Login successful");
				loginSuccessful(user);
			} else {
				// A blocked member goes to the security question challenge and does not use up a
				// retry.
				if (user.getMember().isIsBlocked()) {
					Log.i(TAG, "User blocked. Showing secret question challenge");
					checkUser(user);
				} else {
					if (retries < NUMBER_OF_RETRIES) {
						Toast.makeText(this, "Couldn't login, check PIN and try again", Toast.LENGTH_SHORT).show();
						retries++;
						// This re-runs onClick, which checks the email again and reopens PIN
						// entry.
						findViewById(R.id.passwordText).performClick();
					} else {
						retries = 0;
						setResult(RESULT_CANCELED);
						Log.i(TAG, "User could not be authenticated. Closing LoginActivity");
						Toast.makeText(this, user.getErrorMessage(), Toast.LENGTH_SHORT).show();
						// The soft keyboard is hidden before the screen closes.
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						finish();
					}
				}
			}
		}
	}

	/**
	 * Marks the app as signed in and replaces the member's PIN with the one just typed. It then
	 * stores the response in NoQ and saves the email as lastUser, so the next sign-in is filled
	 * in.
	 */
	private void loginSuccessful(AuthenticateUserResponse user) {
		Log.i(TAG, "Showing success dialog");

		noq.signIn();
		user.getMember().setPin(userPin);
		noq.setAuthenticateUserResponse(user);
		setResult(RESULT_OK);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// commit() writes the preference before returning.
		preferences.edit().putString("lastUser", noq.getAuthenticateUserResponse().getMember().getEmail()).commit();
		Log.i(TAG, "Saving user to preferences: " + noq.getAuthenticateUserResponse().getMember().getEmail());
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Shows the member's security question in a dialog and always returns false. Cancelling it
	 * returns to NoQActivity with FLAG_ACTIVITY_CLEAR_TOP. Pressing OK with a non-empty answer
	 * sends the unblock request, while an empty answer sends nothing.
	 */
	private boolean checkUser(final AuthenticateUserResponse user) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Account Blocked");

		LayoutInflater factory = LayoutInflater.from(this);
		final View layout = factory.inflate(R.layout.alert_blocked_account, null);

		TextView secretQuestion = (TextView) layout.findViewById(R.id.textview_secret_question);
		secretQuestion.setText(user.getMember().getSecurityQuestion());

		alert.setCancelable(true);
		alert.setView(layout);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Intent intent = new Intent(LoginActivity.this, NoQActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					EditText secretAnswer = (EditText) layout.findViewById(R.id.edittext_secret_answer);
					String userAnswer = secretAnswer.getText().toString();
					if (userAnswer == null) {
						Toast.makeText(LoginActivity.this, "Please enter an answer", Toast.LENGTH_SHORT).show();
					} else if (userAnswer.length() > 0) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("email", "\"" + userName.getText()
								.toString() + "\""));
						// The PIN is reset to a random temporary PIN. The NEW_PIN flow later changes
						// it using the temporary PIN as the current PIN.
						tempPin = String.valueOf(1000 + new SecureRandom().nextInt(9000));
						params.add(new BasicNameValuePair("newUserPin", "\"" + tempPin + "\""));
						params.add(new BasicNameValuePair("securityQuestion", "\""
								+ user.getMember().getSecurityQuestion() + "\""));
						params.add(new BasicNameValuePair("answer", "\"" + userAnswer + "\""));
						new AsyncJsonGetTask(LoginActivity.this, UNBLOCK_ACCOUNT).execute(
								"AuthenticateUserAndChangePin", params,
								AppMember.class);
					}
					break;
				default:
					break;
				}

			}
		};
		alert.setPositiveButton(android.R.string.ok, clickListener);

		alert.show();

		return false;
	}

}
