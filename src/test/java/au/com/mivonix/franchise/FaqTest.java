/*
 * Robolectric tests that drive screens and helpers against the web service AppTestBase starts for
 * each test. They cover the walk from settings through the FAQ, VirtualVisitor product lookups and
 * how they handle refused requests, the featured-store pager adapter, the size spinner adapter,
 * AsyncGetAnyLocation with and without a fix, and MapMarkerPopup placement. Caller is a bare
 * NoQMenu that records what a background task hands back, so tests can wait on its result.
 * Expected titles, names and coordinates come from the service's prepared replies.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.adapters.MyAdapter;
import au.com.mivonix.franchise.helper.VirtualVisitor;
import au.com.mivonix.franchise.helper.VirtualVisitorTask;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.github.dorletia.AsyncGetAnyLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ws.StandInWebService;

public class FaqTest extends AppTestBase {

	/** A screen that keeps what a background task hands back. */
	public static class Caller extends NoQMenu {
		/**
		 * Null until a task completes; the waitFor conditions poll it after each idle of the main
		 * looper.
		 */
		Object result;

		@Override
		public void onBackgroundTaskCompleted(int requestCode, Object response) {
			result = response;
		}
	}

	private String images() {
		// Keeps the scheme and the host:port, then swaps any path after them for "/images/".
		return ws.getUrl().replaceFirst("(//[^/]+).*", "$1") + "/images/";
	}

	private TableLayout rows(NoQMenu screen) {
		return (TableLayout) screen.findViewById(R.id.tableLayout1);
	}

	@Test
	public void settingsOpenAboutAndTheFaqWhichWalksFromACategoryToAQuestionToItsAnswer() {
		// Started with a null intent, since the settings screen needs no extras.
		UserPreferencesActivity settings = start(UserPreferencesActivity.class, null).get();
		tap(settings, "About");
		AboutActivity about = startNext(settings, AboutActivity.class);
		assertTrue(find(about, about.getString(R.string.about_text)).isShown());

		tap(settings, "FAQ");
		FAQActivity faq = startNext(settings, FAQActivity.class);
		// Categories arrive from a background request, so the test waits for the table to fill.
		waitFor(() -> rows(faq).getChildCount() > 0);
		// a row and a divider per category
		assertEquals(6, rows(faq).getChildCount());
		// Rows and dividers alternate, so child 0 is the first category, child 1 a divider, and
		// child 2 the second category.
		TextView payment = (TextView) rows(faq).getChildAt(2).findViewById(R.id.faqTableRowText);
		assertEquals("2. Payment", payment.getText().toString());
		rows(faq).getChildAt(2).performClick();

		FAQActivityQuestions questions = startNext(faq, FAQActivityQuestions.class);
		// Two questions, each with its divider; child 2 is the second question.
		assertEquals(4, rows(questions).getChildCount());
		assertEquals("2. When is my order ready?",
				((TextView) rows(questions).getChildAt(2).findViewById(R.id.faqTableRowText)).getText().toString());
		rows(questions).getChildAt(2).performClick();

		FAQActivityAnswers answer = startNext(questions, FAQActivityAnswers.class);
		assertEquals("FAQ", ((TextView) answer.findViewById(R.id.title)).getText().toString());
		assertEquals("When is my order ready?", ((TextView) answer.findViewById(R.id.textViewQuestion)).getText().toString());
		assertTrue(((TextView) answer.findViewById(R.id.textViewAnswer)).getText().toString().startsWith("At the pickup time"));
	}

	@Test
	public void virtualVisitorFindsAProductInAStoresSecondCategory() {
		Caller caller = Robolectric.buildActivity(Caller.class).get();
		// Product 201 of store 1 is found in a later category; the lookup also leaves the store's
		// three categories cached in NoQ.
		AppProduct croissant = VirtualVisitor.getProductById(1, 201, noq(), caller);
		assertEquals("Ham & Cheese Croissant", croissant.getName());
		assertEquals(3, noq().getStoreCategories(1).length);
		// An id that no category holds gives null.
		assertNull(VirtualVisitor.getProductById(1, 999, noq(), caller));
	}

	@Test
	public void virtualVisitorTaskFetchesOnItsOwnThread() throws Exception {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		// get blocks the test thread until the task finishes on its worker thread, with a
		// ten-second limit.
		Object found = new VirtualVisitorTask().execute(1, 202, noq(), caller).get(10, TimeUnit.SECONDS);
		assertEquals(202, ((AppProduct) found).getId());
	}

	@Test
	public void myAdapterMakesThreePagesForNineFeaturedStores() {
		List<AppStore> featured = new ArrayList<AppStore>();
		for (int i = 1; i <= 9; i++) {
			AppStore store = new AppStore();
			store.setLogoFeaturedUrl(images() + "store" + i + "-featured.png");
			featured.add(store);
		}
		MyAdapter adapter = new MyAdapter(featured);
		// Nine stores make three pages.
		assertEquals(3, adapter.getCount());

		ViewPager pager = new ViewPager(noq());
		View last = (View) adapter.instantiateItem(pager, 2);
		// instantiateItem adds the page view to the pager as well as returning it.
		assertSame(last, pager.getChildAt(0));
		assertNotNull(((ImageView) last.findViewById(R.id.imageView1)).getDrawable());
		// The last page holds a single store, so only its first image view gets a drawable.
		assertNull(((ImageView) last.findViewById(R.id.imageView2)).getDrawable());
	}

	@Test
	public void spinnerAdapterShowsEachSizeByItsPriceAndId() {
		StoreProductsActivity screen = Robolectric.buildActivity(StoreProductsActivity.class).get();
		SpinnerAdapter adapter = new SpinnerAdapter(screen, android.R.layout.simple_spinner_item,
				new AppSize[] { new AppSize(11, "Small", 3.5f, true, 1), new AppSize(12, "Large", 4.5f, false, 1) });
		assertEquals(2, adapter.getCount());
		// The item id is the size's id, 12 for the second size, and the view shows "$" plus its
		// price, so 4.5f gives "$4.5".
		assertEquals(12, adapter.getItemId(1));
		assertEquals("$4.5", ((TextView) adapter.getView(1, null, null)).getText().toString());
	}

	@Test
	public void anyLocationWaitsForAFixWhenNoneIsKnown() {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		// No fix is known when the task starts, so it waits until the simulated GPS fix is
		// delivered.
		new AsyncGetAnyLocation(caller, 1).execute();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.87);
		fix.setLongitude(151.21);
		shadowOf((LocationManager) caller.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> caller.result != null);
		assertEquals(-33.87, ((Location) caller.result).getLatitude(), 1e-9);
	}

	@Test
	public void anyLocationFallsBackWithoutAFixAndStopsListening() throws Exception {
		Caller off = Robolectric.buildActivity(Caller.class).setup().get();
		LocationManager manager = (LocationManager) off.getSystemService(Context.LOCATION_SERVICE);
		// All providers are off while the first task starts, so it cannot get a fix; they are on
		// again for the second task.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		// The thread pool lets both tasks run at the same time instead of queueing on AsyncTask's
		// serial executor.
		new AsyncGetAnyLocation(off, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, true);
		}
		Caller on = Robolectric.buildActivity(Caller.class).setup().get();
		new AsyncGetAnyLocation(on, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Thread.sleep(8000); // the fallback comes after eight seconds without a fix
		waitFor(() -> off.result != null && on.result != null);
		// The task that had no provider gets the fallback location.
		assertEquals(-33.8535146, ((Location) off.result).getLatitude(), 1e-9);
		// Once both tasks are done, no provider has a location request left.
		for (String provider : manager.getAllProviders()) {
			assertTrue(provider, shadowOf(manager).getLocationRequests(provider).isEmpty());
		}
	}

	@Test
	public void mapMarkerPopupCentresOnThePointAndClosesOnClick() {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		View map = caller.getWindow().getDecorView();
		TextView content = new TextView(caller);
		content.setText("Aroma Cafe Martin Place");
		boolean[] clicked = { false };
		MapMarkerPopup popup = new MapMarkerPopup(caller);
		popup.setContentView(content);
		popup.setOnPopupClickListener(() -> clicked[0] = true);

		// Shows the popup over the window's root view at the point (100, 200).
		popup.show(map, new Point(100, 200));
		assertTrue(popup.mWindow.isShowing());
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
		// The popup is centred on the point, with y shifted by the gap between the display height
		// and the map height: content measuring 80 by 40 gives x = 60 and y = 180 + gap.
		int gap = popup.mWindowManager.getDefaultDisplay().getHeight() - map.getHeight();
		assertEquals(100 - content.getMeasuredWidth() / 2, at.x);
		assertEquals(200 - content.getMeasuredHeight() / 2 + gap, at.y);
		assertTrue(content.getMeasuredWidth() > 0);

		// A click on the content runs the listener and closes the window.
		content.performClick();
		assertTrue(clicked[0]);
		assertFalse(popup.mWindow.isShowing());
	}

	@Test
	public void virtualVisitorsSkipWhatTheServiceFailsToGive() throws Exception {
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		// Replaces the product handler: the Coffee category is refused, and every other category
		// gets a reply with no products.
		ws.register("GetStoreProducts", p -> {
			if (p.text("category").equals("Coffee")) {
				throw new StandInWebService.Refused("Down");
			}
			return null; // a reply with no products
		});
		// The first pass fails with categories still available. Before the second pass the
		// category request is refused too and the cached categories are cleared, so the lookup
		// must fetch them again and fail.
		for (int pass = 0; pass < 2; pass++) {
			assertNull(VirtualVisitor.getProductById(1, 201, noq(), caller));
			assertNull(new VirtualVisitorTask().execute(1, 201, noq(), caller).get(10, TimeUnit.SECONDS));
			ws.register("GetStoreProductCategories", p -> {
				throw new StandInWebService.Refused("Down");
			});
			noq().setStoresCategories(1, null);
		}
		OrderTest.cacheStores(ws, noq()); // a store in the list, its categories not
		assertNull(VirtualVisitor.getProductById(1, 201, noq(), caller));
		// The task version returns null in the same case as the direct call.
		assertNull(new VirtualVisitorTask().execute(1, 201, noq(), caller).get(10, TimeUnit.SECONDS));
	}
}
