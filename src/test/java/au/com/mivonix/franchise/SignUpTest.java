/*
 * Drives the sign-up form of JoinNoQActivity under Robolectric, then checks what the form sends
 * and where the flow goes next. Each test opens the form, either with openSignUp or from
 * LoginActivity. It fills the form with fillForm, which picks a security question from the dialog
 * list and enters the PIN twice through SignInTest.typePin. It then clicks signUpButton and checks
 * the toasts, the finishing state or the record ws keeps for the email. The agreement tests follow
 * userAgreementLinkText into InfoActivity. They flatten every TextView under its content view, in
 * layout order, so they can check each label and the values after it.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up on JoinNoQActivity, then sign in; the user agreement in InfoActivity. */
public class SignUpTest extends AppTestBase {

	/**
	 * Returns only once signUpButton can be found, so callers never look up form fields before the
	 * layout is in place.
	 */
	private JoinNoQActivity openSignUp() {
		JoinNoQActivity join = start(JoinNoQActivity.class, new Intent(noq(), JoinNoQActivity.class)).get();
		waitFor(() -> join.findViewById(R.id.signUpButton) != null);
		return join;
	}

	/** Fills the form with a question picked from the list, and enters the PIN twice. */
	private void fillForm(JoinNoQActivity join, String email, String pin) {
		((EditText) join.findViewById(R.id.userNameEditText)).setText("Carol White");
		((EditText) join.findViewById(R.id.userEmailEditText)).setText(email);
		// Clicking the question field opens a list dialog; item 1 is the question that the first
		// test later finds stored for the new member.
		join.findViewById(R.id.securityQuestionEditText).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) join.findViewById(R.id.securityAnswerEditText)).setText("Hobart");
		// The same PIN twice sets it, and the label then masks it as ****; asserting this here
		// means every test starts with a PIN already set.
		setPin(join, pin, pin);
		assertEquals("****", ((TextView) join.findViewById(R.id.securityPinTextView)).getText().toString());
	}

	/**
	 * Opens PIN entry from its table row and types the PIN, then the confirmation; tests that pass
	 * two different values check that the PIN stays unset.
	 */
	private void setPin(JoinNoQActivity join, String pin, String again) {
		join.findViewById(R.id.securityPinTableRow).performClick();
		SignInTest.typePin(join, pin);
		SignInTest.typePin(join, again);
	}

	@Test
	public void signUpThenSignInAsTheNewMember() {
		LoginActivity login = start(LoginActivity.class, new Intent(noq(), LoginActivity.class)).get();
		login.findViewById(R.id.signup).performClick();
		JoinNoQActivity join = startNext(login, JoinNoQActivity.class);
		waitFor(() -> join.findViewById(R.id.signUpButton) != null);
		fillForm(join, "carol@example.com", "2468");
		join.findViewById(R.id.signUpButton).performClick();
		// A successful sign-up finishes the form, so the member record is read only after the
		// request has completed.
		waitFor(join::isFinishing);
		assertEquals("In which city were you born?",
				ws.memberByEmail("carol@example.com").get("SecurityQuestion").getAsString());

		// The sign-in screen opened after sign-up already holds the new email in usernameText, so
		// typing the PIN alone signs in.
		LoginActivity signIn = startNext(join, LoginActivity.class);
		assertEquals("carol@example.com", ((EditText) signIn.findViewById(R.id.usernameText)).getText().toString());
		signIn.findViewById(R.id.passwordText).performClick();
		SignInTest.typePin(signIn, "2468");
		waitFor(signIn::isFinishing);
		assertEquals("Carol White", noq().getLogin());
	}

	@Test
	public void takenEmailShowsTheError() {
		JoinNoQActivity join = openSignUp();
		fillForm(join, "alice@example.com", "1111");
		join.findViewById(R.id.signUpButton).performClick();
		// The refusal arrives asynchronously, so the test first waits for any toast starting with
		// Error: and only then checks the full message; the form must stay open.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		assertEquals("Error: The email address alice@example.com is already registered", ShadowToast.getTextOfLatestToast());
		assertFalse(join.isFinishing());
	}

	@Test
	public void twoDifferentPinsLeaveThePinUnset() {
		JoinNoQActivity join = openSignUp();
		fillForm(join, "carol@example.com", "1234");
		// A second PIN entry whose confirmation differs clears the PIN that fillForm set, so
		// sign-up is then refused with the fill-in message.
		setPin(join, "1111", "2222");
		assertEquals("PINs did not match, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) join.findViewById(R.id.securityPinTextView)).getText().toString());
		join.findViewById(R.id.signUpButton).performClick();
		assertEquals("Please fill in all fields and verify your email address is correct", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledPinConfirmationLeavesThePinUnset() {
		JoinNoQActivity join = openSignUp();
		fillForm(join, "carol@example.com", "1234");
		join.findViewById(R.id.securityPinTableRow).performClick();
		SignInTest.typePin(join, "5678");
		// Hands back a cancelled result to the confirmation screen started after the first PIN, as
		// if the user backed out of it.
		shadowOf(join).receiveResult(shadowOf(join).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("", ((TextView) join.findViewById(R.id.securityPinTextView)).getText().toString());
		join.findViewById(R.id.signUpButton).performClick();
		assertEquals("Please fill in all fields and verify your email address is correct", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void agreementLinkShowsTheAboutContent() {
		JoinNoQActivity join = openSignUp();
		join.findViewById(R.id.userAgreementLinkText).performClick();
		InfoActivity info = startNext(join, InfoActivity.class);
		List<String> shown = new ArrayList<String>();
		// texts appends into the same list on every poll, so the wait ends on the first poll that
		// finds any text, and the list is then read as is.
		waitFor(() -> texts(info.findViewById(android.R.id.content), shown).size() > 0);
		assertEquals("Title : ", shown.get(0));
		assertEquals("Aroma Cafe", shown.get(1));
		// Terms is found by search rather than a fixed index because its place depends on the
		// fields before it; a nested object's label is followed by its own label and value pairs.
		int terms = shown.indexOf("Terms : ");
		assertTrue(terms > 0);
		assertEquals("Heading : ", shown.get(terms + 1));
		assertEquals("Your account", shown.get(terms + 2));
		assertTrue(shown.contains("support@aromacafe.example"));
	}

	/**
	 * Depth-first walk collecting the text of each TextView in child order; subclasses such as
	 * EditText and Button count as text, and the walk does not descend into them.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	@Test
	public void agreementShowsAnEmptyFieldAndANestedObject() {
		// Works on a deep copy, so the added Notes and Office fields leave the stored about data
		// unchanged.
		JsonObject about = ws.data("about").getAsJsonObject().deepCopy();
		about.add("Notes", JsonNull.INSTANCE);
		JsonObject office = new JsonObject();
		office.addProperty("City", "Sydney");
		about.add("Office", office);
		// From here GetAboutContent answers with the changed object, so InfoActivity has to show a
		// JSON null and a nested object.
		ws.register("GetAboutContent", p -> about);
		JoinNoQActivity join = openSignUp();
		join.findViewById(R.id.userAgreementLinkText).performClick();
		InfoActivity info = startNext(join, InfoActivity.class);
		List<String> shown = new ArrayList<String>();
		waitFor(() -> texts(info.findViewById(android.R.id.content), shown).size() > 0);
		// A JSON null shows as an empty value after its label; the nested object's label is
		// followed by the nested City label and its value.
		assertEquals("", shown.get(shown.indexOf("Notes : ") + 1));
		assertEquals("City : ", shown.get(shown.indexOf("Office : ") + 1));
		assertEquals("Sydney", shown.get(shown.indexOf("Office : ") + 2));
	}
}
