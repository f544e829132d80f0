package au.com.mivonix.franchise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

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
		ws = StandInWebService.start(0);
		System.setProperty("ws.url", ws.getUrl());
	}

	@After
	public void stopWebService() {
		ws.stop();
	}

	protected NoQ noq() {
		return (NoQ) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, as background tasks finish. */
	protected void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that the previous screen asked for, with its intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			fail("Expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup();
	}
}
