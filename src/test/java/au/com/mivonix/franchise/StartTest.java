/*
 * Starts the app as a launcher would, then checks the main screen's store fetch and the ways it
 * can fail. launch resolves the manifest's single launcher activity and builds it through
 * Robolectric. The tests then wait on noq()'s store list or on a toast. The success test prints
 * the buttons and the stores and checks that each store id appears only once. The two failure
 * tests, one with ws stopped and one with GetFranchiseStores answering with a plain string, expect
 * an error toast and a finishing activity.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	/** Starts the manifest's launcher activity, as the launcher does. */
	private Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(noq().getPackageName());
		// Exactly one activity in this package must answer MAIN with the LAUNCHER category, so the
		// test starts whatever a real launcher would rather than a named class.
		List<ResolveInfo> found = noq().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, main).setup().get();
	}

	/** The README's start: prints what the main screen shows. */
	@Test
	public void mainScreenFetchesTheStoresOnce() throws Exception {
		Activity main = launch();
		waitFor(() -> noq().getStores().size() > 0);

		Set<Integer> ids = new HashSet<Integer>();
		System.out.println("Main screen of " + main.getClass().getSimpleName() + " against " + ws.getUrl());
		for (int id : new int[] { R.id.btn_order, R.id.btn_rewards, R.id.btn_loyalty, R.id.btn_pastorders, R.id.btn_signin }) {
			System.out.println("  [" + ((Button) main.findViewById(id)).getText() + "]");
		}
		System.out.println("  " + noq().getStores().size() + " stores near you:");
		for (AppStore store : noq().getStores()) {
			// HashSet.add returns false for an id already seen, so a store cached twice fails with
			// its id in the message.
			assertTrue("store " + store.getId() + " cached twice", ids.add(store.getId()));
			System.out.println(String.format("    %s, %s (%.1f km)", store.getName(), store.getSuburb(), store.getDistance()));
		}
		// the stand-in lists the Surry Hills kiosk twice; franchise 12's store is not this app's
		assertEquals(6, ws.call("GetFranchiseStores", "franchiseId", "59",
				"range", "{\"Latitude\":-33.8657305,\"Longitude\":151.20733,\"Distance\":2000}").toString().split("\"Id\"").length - 1);
		// Splitting the raw reply on the Id key gives one more piece than there are keys, hence
		// the minus one; the cache holding five of the six entries shows the app filtered the
		// reply.
		assertEquals(5, noq().getStores().size());
		// No member signed in during this test, so the button keeps its Sign In label.
		assertEquals("Sign In", ((Button) main.findViewById(R.id.btn_signin)).getText().toString());
	}

	@Test
	public void failedFetchShowsTheErrorAndCloses() throws Exception {
		// With ws stopped before launch, the store fetch fails, so the toast and the finish come
		// from the error path and the cache stays empty.
		ws.stop();
		Activity main = launch();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"));
		assertTrue(main.isFinishing());
		assertEquals(0, noq().getStores().size());
	}

	/** A reply whose "d" is not what was asked for (here a message) fails as a lost connection does. */
	@Test
	public void unreadableReplyShowsTheErrorAndCloses() throws Exception {
		// GetFranchiseStores now answers with a plain string where a list of stores is expected.
		ws.register("GetFranchiseStores", p -> "Service unavailable");
		Activity main = launch();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"));
		assertTrue(main.isFinishing());
	}
}
