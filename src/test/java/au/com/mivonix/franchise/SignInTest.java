/*
 * Drives sign-in through LoginActivity and the PIN pad as a user would: typePin takes the pad a
 * screen started for a result, taps each digit and hands the pad's result back, so each call is
 * one round of the login's pad flow. The tests cover sign-in and sign-out from the main screen, a
 * refused email, a wrong PIN, an account blocked after repeated wrong PINs and recovered through
 * its secret question and a new PIN typed twice, and kept sign-in at start, including a slow reply
 * and a refused PIN. Replies are awaited with waitFor.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;

import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in on the PIN pad, sign out, wrong PINs, a blocked account's recovery, auto sign-in. */
public class SignInTest extends AppTestBase {

	/**
	 * Indexed by digit value, so the character '7' minus '0' picks index 7; a PIN must hold only 0
	 * to 9.
	 */
	private static final int[] DIGITS = { R.id.button_pin_entry_0, R.id.button_pin_entry_1, R.id.button_pin_entry_2,
			R.id.button_pin_entry_3, R.id.button_pin_entry_4, R.id.button_pin_entry_5, R.id.button_pin_entry_6,
			R.id.button_pin_entry_7, R.id.button_pin_entry_8, R.id.button_pin_entry_9 };

	/** Taps the PIN on the pad the screen opened for a result and hands the pad's result back. */
	static void typePin(Activity screen, String pin) {
		// Taking the started intent off the queue lets each call handle the next pad the screen
		// opens.
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PinVerificationActivity.class.getName(), next.intent.getComponent().getClassName());
		Activity pad = Robolectric.buildActivity(PinVerificationActivity.class, next.intent).setup().get();
		for (char digit : pin.toCharArray()) {
			pad.findViewById(DIGITS[digit - '0']).performClick();
		}
		// The pad's result code and intent reach the screen as if the pad had returned.
		shadowOf(screen).receiveResult(next.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
	}

	static void signInOnPad(Activity login, String email, String pin) {
		((EditText) login.findViewById(R.id.usernameText)).setText(email);
		// Tapping the PIN field opens the pad, but only once the email passes its check.
		login.findViewById(R.id.passwordText).performClick();
		typePin(login, pin);
	}

	private LoginActivity openLogin() {
		return start(LoginActivity.class, new Intent(noq(), LoginActivity.class)).get();
	}

	@Test
	public void signInOnThePadThenSignOut() {
		ActivityController<NoQActivity> main = Robolectric.buildActivity(NoQActivity.class).setup();
		Button button = (Button) main.get().findViewById(R.id.btn_signin);
		button.performClick();
		LoginActivity login = startNext(main.get(), LoginActivity.class);
		signInOnPad(login, "alice@example.com", "1234");
		waitFor(login::isFinishing);
		// The main screen updates its button text when it resumes.
		main.pause().resume();
		assertEquals("Sign Out", button.getText().toString());
		assertEquals("Alice Brown", noq().getLogin());
		assertEquals("1234", noq().getAuthenticateUserResponse().getMember().getPin());

		button.performClick();
		assertEquals("Sign In", button.getText().toString());
		assertFalse(noq().isLoggedIn());
	}

	@Test
	public void badEmailIsRefusedAndAWrongPinReopensThePad() {
		LoginActivity login = openLogin();
		EditText email = (EditText) login.findViewById(R.id.usernameText);
		email.setText("alice.example.com");
		login.findViewById(R.id.passwordText).performClick();
		assertEquals("Please check email address and try again", ShadowToast.getTextOfLatestToast());
		// A malformed email shows a toast, clears the field and opens no pad.
		assertEquals("", email.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		signInOnPad(login, "alice@example.com", "9999");
		// After a wrong PIN the login opens the pad again for another try.
		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		assertEquals("Couldn't login, check PIN and try again", ShadowToast.getTextOfLatestToast());
		typePin(login, "1234");
		waitFor(login::isFinishing);
		assertTrue(noq().isLoggedIn());
	}

	@Test
	public void blockedMemberAnswersTheQuestionAndSetsANewPin() {
		LoginActivity login = openLogin();
		signInOnPad(login, "alice@example.com", "1111");
		// With the PIN typed once in signInOnPad, these two retries make three wrong PINs, after
		// which ws marks the member blocked and the secret question appears.
		for (int retry = 0; retry < 2; retry++) {
			waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
			typePin(login, "1111");
		}
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ws.memberByEmail("alice@example.com").get("IsBlocked").getAsBoolean());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What was the name of your first pet?",
				((TextView) alert.findViewById(R.id.textview_secret_question)).getText().toString());
		((EditText) alert.findViewById(R.id.edittext_secret_answer)).setText("rex");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		assertNotEquals("0000", ws.memberByEmail("alice@example.com").get("userPin").getAsString());
		typePin(login, "5678");
		typePin(login, "8765");
		// Two different PINs are refused and the pad opens again for both entries.
		assertEquals("PINs did not match, please try again", ShadowToast.getTextOfLatestToast());
		typePin(login, "5678");
		typePin(login, "5678");
		// Two matching entries set the new PIN and close the login.
		waitFor(login::isFinishing);
		assertEquals("PIN updated. Please login with the new PIN", ShadowToast.getTextOfLatestToast());

		LoginActivity again = openLogin();
		signInOnPad(again, "alice@example.com", "5678");
		waitFor(again::isFinishing);
		// The new PIN signs in and leaves the member unblocked.
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertFalse(ws.memberByEmail("alice@example.com").get("IsBlocked").getAsBoolean());
	}

	@Test
	public void keptSignInSignsInAtStart() {
		// commit writes the preferences synchronously, so they are in place before the main screen
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(noq()).edit().putBoolean("keep_signed_in", true)
				.putString("keep_signedin_user", "bob@example.com").putString("keep_signedin_pin", "4321").commit();
		NoQActivity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		waitFor(noq()::isLoggedIn);
		assertEquals("Sign Out", ((Button) main.findViewById(R.id.btn_signin)).getText().toString());
		assertEquals("Bob Green", noq().getLogin());
		assertEquals("4321", noq().getAuthenticateUserResponse().getMember().getPin());
	}

	private void keepSignedIn(String email, String pin) {
		PreferenceManager.getDefaultSharedPreferences(noq()).edit().putBoolean("keep_signed_in", true)
				.putString("keep_signedin_user", email).putString("keep_signedin_pin", pin).commit();
	}

	/** On a slow network the main screen is up and usable before the kept sign-in is answered. */
	@Test
	public void keptSignInDoesNotHoldTheMainScreen() {
		keepSignedIn("bob@example.com", "4321");
		CountDownLatch slow = new CountDownLatch(1);
		// The AuthenticateUser reply is held for up to 3 seconds, until the latch is released.
		ws.register("AuthenticateUser", p -> {
			slow.await(3, TimeUnit.SECONDS);
			JsonObject reply = new JsonObject();
			reply.addProperty("Success", true);
			reply.add("Member", ws.memberByEmail("bob@example.com"));
			return reply;
		});
		NoQActivity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		Button button = (Button) main.findViewById(R.id.btn_signin);
		// The main screen is already up while the reply is held.
		assertEquals("Sign In", button.getText().toString());
		slow.countDown();
		waitFor(noq()::isLoggedIn);
		assertEquals("Sign Out", button.getText().toString());
		assertEquals("4321", noq().getAuthenticateUserResponse().getMember().getPin());
	}

	/** A kept PIN that the service no longer takes signs nobody in and starts no order polling. */
	@Test
	public void keptSignInWithAChangedPinStaysSignedOut() {
		keepSignedIn("bob@example.com", "9999");
		NoQActivity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		// The sign-in dialog closes once the refused kept PIN is answered.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(noq().getAuthenticateUserResponse());
		// No alarm is scheduled, so order polling never starts.
		assertNull(shadowOf((AlarmManager) noq().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertEquals("Sign In", ((Button) main.findViewById(R.id.btn_signin)).getText().toString());
	}
}
