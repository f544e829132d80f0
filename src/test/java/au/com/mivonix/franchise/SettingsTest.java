/*
 * Tests the settings screen and what it changes: the search radius picker, the keep-signed-in
 * switch, the account and address screens, and the options menu. Saved values are read back from
 * the default SharedPreferences through prefs, and each effect is checked where it lands: the
 * store list after a fresh main screen, member fields held by ws, and the intents the shadow
 * activities record. launchMain starts the main screen with ACTION_MAIN, as at app launch; the
 * tests rely on that start to fetch stores and to run a kept sign-in.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(noq());
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private NoQActivity launchMain() {
		return Robolectric.buildActivity(NoQActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** A smaller radius is saved, the cached stores go, and the next fetch lists only stores within it. */
	@Test
	public void newRadiusLimitsTheNextStoreFetch() throws Exception {
		launchMain();
		waitFor(() -> noq().getStores().size() > 0);
		assertEquals(5, noq().getStores().size()); // the default 2000 km reaches Melbourne

		Activity settings = start(UserPreferencesActivity.class, null).get();
		click(settings, R.id.searchRadiusTableRow);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Item 6 is checked because the default radius is 2000; item 3 holds 10.
		assertEquals(6, picker.getListView().getCheckedItemPosition());
		assertEquals("2000", picker.getListView().getItemAtPosition(6).toString());
		assertEquals("10", picker.getListView().getItemAtPosition(3).toString());
		// Picking an item closes the picker, saves its value as a string and clears the cached
		// stores, so the next launch must fetch again.
		shadowOf(picker).clickOnItem(3);
		assertFalse(picker.isShowing());
		assertEquals("10", prefs().getString("search_radius", null));
		assertEquals(0, noq().getStores().size());

		launchMain();
		waitFor(() -> noq().getStores().size() > 0);
		// Only stores within 10 km come back, 3 of the earlier 5.
		assertEquals(3, noq().getStores().size()); // Parramatta (~20 km) and Melbourne are out
		for (AppStore store : noq().getStores()) {
			assertTrue(store.getName(), store.getDistance() <= 10);
		}
		click(settings, R.id.searchRadiusTableRow);
		// The reopened picker checks item 3, the saved 10.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	/** Signed out: version shown, the contact row offers mail apps, the account row signs up. */
	@Test
	public void signedOutRowsOfferContactAndSignUp() {
		Activity settings = start(UserPreferencesActivity.class, null).get();
		assertFalse(text(settings, R.id.versionTextView).isEmpty());
		// Signed out, the keep-signed-in row is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.keepSignedInTableRow).getVisibility());

		click(settings, R.id.contactNoQTableRow);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// The contact row starts a chooser wrapping an ACTION_SEND intent, so the user picks the
		// mail app.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());

		click(settings, R.id.accountTableRow);
		// Signed out, the account row opens the sign-up screen.
		assertEquals(JoinNoQActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** My Account shows the member; an empty field is refused; a new address reaches the stand-in and shows. */
	@Test
	public void myAccountChangesTheAddress() throws Exception {
		signIn("alice@example.com", "1234");
		Activity settings = start(UserPreferencesActivity.class, null).get();
		assertEquals("My Account", text(settings, R.id.accountSettingText));
		click(settings, R.id.accountTableRow);
		Intent next = shadowOf(settings).getNextStartedActivity();
		// The controller is kept so the account screen can be paused and resumed after the address
		// changes.
		ActivityController<UserAccountSettings> account = Robolectric.buildActivity(UserAccountSettings.class, next).setup();
		Activity a = account.get();
		assertEquals("Alice Brown", text(a, R.id.userNameTextView));
		assertEquals("alice@example.com", text(a, R.id.userEmailTextView));
		assertEquals("0400 000 001", text(a, R.id.phoneNumberTextView));
		// The address shows on two lines: the street, then suburb, state and postcode.
		assertEquals("12 George Street\nSydney NSW 2000", text(a, R.id.userAddressTextView));

		click(a, R.id.userCCTextView);
		assertEquals(UpdateCreditCard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		click(a, R.id.userAddressTextView);
		UpdateAddress update = startNext(a, UpdateAddress.class);
		((EditText) update.findViewById(R.id.streetAddressValue)).setText("5 Pitt Street");
		((EditText) update.findViewById(R.id.suburbValue)).setText("");
		((EditText) update.findViewById(R.id.stateValue)).setText("NSW");
		((EditText) update.findViewById(R.id.postCodeValue)).setText("2000");
		((EditText) update.findViewById(R.id.contactNumberValue)).setText("0400 999 999");
		click(update, R.id.acceptAddressButton);
		// One empty field refuses the whole form: a toast, the screen stays open and ws keeps the
		// old street.
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
		assertEquals("12 George Street", ws.memberByEmail("alice@example.com").get("StreetAddress").getAsString());

		((EditText) update.findViewById(R.id.suburbValue)).setText("Sydney");
		click(update, R.id.acceptAddressButton);
		// The update is sent asynchronously; the screen finishes once it succeeds.
		waitFor(update::isFinishing);
		assertEquals("Address changed", ShadowToast.getTextOfLatestToast());
		assertEquals("5 Pitt Street", ws.memberByEmail("alice@example.com").get("StreetAddress").getAsString());
		assertEquals("0400 999 999", ws.memberByEmail("alice@example.com").get("ContactPhone").getAsString());

		// The account screen shows the new address and phone only after it resumes.
		account.pause().resume();
		assertEquals("5 Pitt Street\nSydney NSW 2000", text(a, R.id.userAddressTextView));
		assertEquals("0400 999 999", text(a, R.id.phoneNumberTextView));
	}

	/** The switch saves email and PIN, shows on when Settings opens again, and the next start signs in. */
	@Test
	public void keepSignedInSignsInAtTheNextStart() throws Exception {
		signIn("alice@example.com", "1234");
		Activity settings = start(UserPreferencesActivity.class, null).get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.keepSignedInTableRow).getVisibility());
		// With the switch off, only the off button shows; tapping it turns the switch on.
		assertEquals(View.GONE, settings.findViewById(R.id.on_btn).getVisibility());
		click(settings, R.id.off_btn);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.on_btn).getVisibility());
		// Turning it on saves the flag with the signed-in email and PIN.
		assertTrue(prefs().getBoolean("keep_signed_in", false));
		assertEquals("alice@example.com", prefs().getString("keep_signedin_user", null));
		assertEquals("1234", prefs().getString("keep_signedin_pin", null));

		Activity again = start(UserPreferencesActivity.class, null).get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.on_btn).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.off_btn).getVisibility());

		noq().setAuthenticateUserResponse(null); // as after the app's process ends
		NoQActivity main = launchMain();
		// The sign-in at launch runs asynchronously from the saved email and PIN.
		waitFor(() -> noq().isLoggedIn());
		assertEquals("alice@example.com", noq().getAuthenticateUserResponse().getMember().getEmail());
		assertEquals("1234", noq().getAuthenticateUserResponse().getMember().getPin());
		assertEquals("Sign Out", ((Button) main.findViewById(R.id.btn_signin)).getText().toString());
	}

	/** Turning the switch off again drops the saved email and PIN. */
	@Test
	public void keepSignedInOffForgetsEmailAndPin() throws Exception {
		signIn("alice@example.com", "1234");
		Activity settings = start(UserPreferencesActivity.class, null).get();
		click(settings, R.id.off_btn);
		click(settings, R.id.on_btn);
		assertFalse(prefs().getBoolean("keep_signed_in", true));
		// Turning it off clears the flag and removes both keys, so the reads fall back to the null
		// default.
		assertNull(prefs().getString("keep_signedin_user", null));
		assertNull(prefs().getString("keep_signedin_pin", null));
	}

	/** Orders, settings and home open their screens; rewards asks to sign in first, then opens the stores. */
	@Test
	public void optionsMenuOpensEachScreen() throws Exception {
		Activity settings = start(UserPreferencesActivity.class, null).get();
		// A PopupMenu supplies an empty Menu to inflate the options menu into, so its items can be
		// passed straight to onOptionsItemSelected.
		Menu menu = new PopupMenu(settings, settings.findViewById(R.id.back)).getMenu();
		settings.getMenuInflater().inflate(R.menu.menu, menu);

		settings.onOptionsItemSelected(menu.findItem(R.id.orders));
		assertEquals(OrdersListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.onOptionsItemSelected(menu.findItem(R.id.settings));
		assertEquals(UserPreferencesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.onOptionsItemSelected(menu.findItem(R.id.home));
		Intent home = shadowOf(settings).getNextStartedActivity();
		assertEquals(NoQActivity.class.getName(), home.getComponent().getClassName());
		// Home brings back the main screen with CLEAR_TOP, closing the screens above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		settings.onOptionsItemSelected(menu.findItem(R.id.rewards));
		assertEquals("Please log-in to access rewards", ShadowToast.getTextOfLatestToast());
		// Signed out, rewards shows a toast and starts the settings screen's own intent again;
		// filterEquals compares action, data, type, class and categories, not extras.
		assertTrue(settings.getIntent().filterEquals(shadowOf(settings).getNextStartedActivity()));

		signIn("alice@example.com", "1234");
		settings.onOptionsItemSelected(menu.findItem(R.id.rewards));
		Intent rewards = shadowOf(settings).getNextStartedActivity();
		assertEquals(StoresTabActivity.class.getName(), rewards.getComponent().getClassName());
		// Signed in, rewards opens the stores tab with rewardsWorkFlow set.
		assertTrue(rewards.getBooleanExtra("rewardsWorkFlow", false));
	}
}
