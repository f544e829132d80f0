package au.com.mivonix.franchise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ws.StandInWebService;

/**
 * Starts the stand-in web service on a free port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StandInWebService ws;

	@Before
	public void startWebService() throws Exception {
		// Port 0 takes any free port, so runs never collide on a fixed one.
		ws = StandInWebService.start(0);
		// Set before the screen's first request, so every call goes to this test's own service.
		System.setProperty("ws.url", ws.getUrl());
	}

	@After
	public void stopWebService() {
		// Stopped after every test, so no handler registered by one test leaks into the next.
		ws.stop();
	}

	protected NoQ noq() {
		return (NoQ) RuntimeEnvironment.getApplication();
	}

	/**
	 * Signs the member in as LoginActivity does, for tests of screens that need a member (the
	 * sign-in screens themselves are tested through their pad in SignInTest).
	 */
	protected void signIn(String email, String pin) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Quotes are added by hand to make JSON string literals, matching what Gson writes for
		// plain text.
		params.add(new BasicNameValuePair("email", "\"" + email + "\""));
		params.add(new BasicNameValuePair("userPin", "\"" + pin + "\""));
		AuthenticateUserResponse response = (AuthenticateUserResponse) WebServices.httpGet(
				"AuthenticateUser", params, AuthenticateUserResponse.class);
		// The service never sends the PIN, so it is set here, as after a real sign-in, for later
		// member requests.
		response.getMember().setPin(pin);
		noq().setAuthenticateUserResponse(response);
		noq().signIn();
	}

	/** Idles the main looper until the condition holds, as background tasks finish. */
	protected void waitFor(BooleanSupplier condition) {
		// Gives up after ten seconds instead of hanging the run.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling each pass delivers results that background threads posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting");
			}
			try {
				// A short pause lets background threads move on between checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The view that shows this text or description, as a user finds it on the screen. */
	protected static View find(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (found.isEmpty()) {
			fail("Nothing on " + screen.getClass().getSimpleName() + " shows " + text);
		}
		// With several matches, the first in view-tree order is used.
		return found.get(0);
	}

	/** Taps what shows this text or description: the clickable view that holds it. */
	protected static void tap(Activity screen, String text) {
		View view = find(screen, text);
		// Climbs from the text to the row or button that handles the tap. If nothing up the tree
		// is clickable, the climb reaches the window's non-View parent and the cast fails.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Starts the activity that the previous screen asked for, with its intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
		// Taking the next started intent consumes it, so each start can be claimed once.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			fail("Expected " + expected.getSimpleName() + " to start, got " + next);
		}
		// setup runs create, start and resume, like a user opening the screen.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup();
	}
}
