/*
 * Tests the screens for finding a store that open from the main screen: the list and map tabs of
 * StoresTabActivity, the locate-me dialog, store search and the store-type list. openStores runs
 * NoQActivity until noq() holds stores and clicks a main-screen button; that button decides what a
 * store row opens later. tab then builds the tab's activity from the intent its TabSpec carries. A
 * new location, from a GPS fix or a postcode, finishes the tab screen and starts a fresh one,
 * whose list storesAfterMove reads. Two Robolectric shadows, switched on per test with @Config,
 * replace the geocoder and the map fragment.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoresTest extends AppTestBase {

	/** The host's geocoder, knowing one postcode (Robolectric's own keeps its answers per instance). */
	@Implements(Geocoder.class)
	public static class PostcodeGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			// Only the exact name 3000 Australia resolves; any other name yields an empty list,
			// which the search test relies on for an unknown postcode.
			if (name.equals("3000 Australia")) {
				Address melbourne = new Address(Locale.getDefault());
				melbourne.setLatitude(-37.8140);
				melbourne.setLongitude(144.9633);
				found.add(melbourne);
			}
			return found;
		}
	}

	/** Opens the main screen and, once the stores are in, the button's stores screen. */
	private StoresTabActivity openStores(int button) {
		NoQActivity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		waitFor(() -> noq().getStores().size() > 0);
		// The button clicked, Order or Rewards, decides which screen a store row opens later.
		main.findViewById(button).performClick();
		return startNext(main, StoresTabActivity.class);
	}

	/** The tab's activity, started with the tab's intent (the host's TabHost does not embed it). */
	private <T extends Activity> T tab(StoresTabActivity tabs, String tag, Class<T> type) {
		Intent intent = shadowOf(shadowOf(tabs.tabHost).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The rows of the list: title and distance (or the type title alone), one a line. */
	private String rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		StringBuilder text = new StringBuilder();
		// Starts after the header views, since the adapter's positions count headers as well as
		// store rows.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView distance = (TextView) row.findViewById(R.id.distance);
			text.append(((TextView) row.findViewById(R.id.title)).getText());
			// A hidden distance view marks a row holding only a type title, so only the title is
			// written.
			text.append(distance.getVisibility() == View.VISIBLE ? " " + distance.getText() : "").append("\n");
		}
		return text.toString();
	}

	private Intent clickRow(Activity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Shifts the row index past the headers, so row 0 is the first store.
		int position = list.getHeaderViewsCount() + row;
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		return shadowOf(screen).getNextStartedActivity();
	}

	private void assertOpens(Class<?> screen, int storeId, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(storeId, intent.getIntExtra("storeId", 0));
	}

	@Test
	public void listTabShowsStoresNearestFirstAndARowOpensTheStore() {
		StoresListActivity list = tab(openStores(R.id.btn_order), "StoresList", StoresListActivity.class);
		// Stores come nearest first with distances to one decimal; clicking row 1 opens store 2.
		assertEquals("Aroma Cafe Martin Place 0.3km\nAroma Cafe Darling Harbour 1.1km\n"
				+ "Aroma Kiosk Surry Hills 2.3km\nAroma Cafe Parramatta 19.9km\nAroma Cafe Bourke Street 713.9km\n", rows(list));
		assertOpens(StoreProductCategoriesActivity.class, 2, clickRow(list, 1));
	}

	@Test
	public void inTheRewardsWorkflowARowOpensTheStoresRewards() {
		StoresListActivity list = tab(openStores(R.id.btn_rewards), "StoresList", StoresListActivity.class);
		// Reached from Rewards, the same list opens RewardsActivity for the store instead.
		assertOpens(RewardsActivity.class, 1, clickRow(list, 0));
	}

	@Test
	public void mapTabMarksTheStoresAndTheUserAndAnInfoWindowOpensItsStore() {
		StoresMapActivity map = tab(openStores(R.id.btn_order), "StoresMap", StoresMapActivity.class);
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> markers = googleMap.getMarkers();
		// Six markers: the user's location first, then one per cached store in the cache's order,
		// which the loop checks by title and latitude.
		assertEquals(6, markers.size());
		assertEquals(noq().getMyLocation().getLatitude(), markers.get(0).getPosition().latitude, 1e-9);
		for (int i = 1; i < markers.size(); i++) {
			AppStore store = noq().getStores().get(i - 1);
			assertEquals(store.getName(), markers.get(i).getTitle());
			assertEquals(store.getLatitude(), markers.get(i).getPosition().latitude, 1e-9);
		}
		// Index 4 is the fourth store, because index 0 is the user.
		Marker parramatta = markers.get(4);
		assertEquals("Aroma Cafe Parramatta", parramatta.getTitle());
		// Calls the map's info-window listener directly, as a tap on the marker's window would.
		googleMap.getOnInfoWindowClickListener().onInfoWindowClick(parramatta);
		assertOpens(StoreProductCategoriesActivity.class, 4, shadowOf(map).getNextStartedActivity());
	}

	/** A device without map services: the map fragment gives no map. */
	@Implements(SupportMapFragment.class)
	public static class NoMapFragment {
		@Implementation
		protected GoogleMap getMap() {
			// While this shadow is enabled, every SupportMapFragment gives a null map.
			return null;
		}
	}

	@Test
	@Config(shadows = NoMapFragment.class)
	public void withoutMapServicesTheMapScreensStillOpen() {
		openStores(R.id.btn_order);
		// created only: the stand-in fragment's first layout asks for its map too
		assertFalse(Robolectric.buildActivity(StoresMapActivity.class).create().get().isFinishing());
		Intent store = new Intent().putExtra("storeId", 1);
		// The single-store map needs a storeId; it too must still be open after create with no
		// map.
		assertFalse(Robolectric.buildActivity(SingleStoreMapActivity.class, store).create().get().isFinishing());
	}

	/** Clicks the list tab's locate-me icon and gives the dialog's view. */
	private Dialog locateMe(StoresTabActivity tabs) {
		// The locate-me icon sits in the list tab's indicator view, so it is found there rather
		// than in the activity.
		shadowOf(shadowOf(tabs.tabHost).getSpecByTag("StoresList")).getIndicatorAsView().findViewById(R.id.locate_me).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** After a new location the tab restarts; its list shows the stores around that point. */
	private String storesAfterMove(StoresTabActivity tabs) {
		// The tab screen finishing shows a new location was taken; the tab screen started after it
		// is the one read.
		waitFor(tabs::isFinishing);
		StoresListActivity list = tab(startNext(tabs, StoresTabActivity.class), "StoresList", StoresListActivity.class);
		waitFor(() -> ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount() > 1);
		return rows(list);
	}

	@Test
	public void locateMeTakesTheNewLocationAndReloadsTheStoresAroundIt() {
		StoresTabActivity tabs = openStores(R.id.btn_order);
		// button_locate_me starts listening for a fix; the simulated GPS fix near Melbourne then
		// moves the search, so the farthest store becomes the nearest at 0.5 km.
		locateMe(tabs).findViewById(R.id.button_locate_me).performClick();
		Location melbourne = new Location(LocationManager.GPS_PROVIDER);
		melbourne.setLatitude(-37.8100);
		melbourne.setLongitude(144.9600);
		shadowOf((LocationManager) noq().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(melbourne);
		assertTrue(storesAfterMove(tabs).startsWith("Aroma Cafe Bourke Street 0.5km\n"));
		// noq() keeps the new location, not just the list.
		assertEquals(-37.81, noq().getMyLocation().getLatitude(), 1e-9);
	}

	@Test
	public void locateMeWithoutAFixTakesTheFallbackAndStopsListening() throws Exception {
		StoresTabActivity tabs = openStores(R.id.btn_order);
		locateMe(tabs).findViewById(R.id.button_locate_me).performClick();
		Thread.sleep(8000); // the fallback comes after eight seconds without a fix
		waitFor(tabs::isFinishing);
		LocationManager manager = (LocationManager) noq().getSystemService(Context.LOCATION_SERVICE);
		// No provider may still hold a location request, which shows the listener was removed
		// after the fallback.
		for (String provider : manager.getAllProviders()) {
			assertTrue(provider, shadowOf(manager).getLocationRequests(provider).isEmpty());
		}
	}

	@Test
	@Config(shadows = PostcodeGeocoder.class)
	public void aPostcodeMovesTheSearchThereAndAThreeDigitOneIsRefused() {
		StoresTabActivity tabs = openStores(R.id.btn_order);
		Dialog dialog = locateMe(tabs);
		EditText postcode = (EditText) dialog.findViewById(R.id.edittext_post_code);
		postcode.setText("300");
		dialog.findViewById(R.id.button_submit_postcode).performClick();
		// A three-digit postcode is refused with a toast, and the dialog stays open for another
		// try.
		assertEquals("Please enter a 4 digit postcode", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		postcode.setText("3000");
		dialog.findViewById(R.id.button_submit_postcode).performClick();
		// 3000 resolves through PostcodeGeocoder to a point 0.0 km from the first store listed.
		assertTrue(storesAfterMove(tabs).startsWith("Aroma Cafe Bourke Street 0.0km\n"));
	}

	/** Types into the search box and gives the names it offers, one a line. */
	private String search(AutoCompleteTextView box, String text) {
		box.setText(text);
		StringBuilder names = new StringBuilder();
		// Waits for suggestions while the box still holds this text, so results from an earlier
		// query are not read.
		waitFor(() -> box.getAdapter().getCount() > 0 && box.getText().toString().equals(text));
		for (int i = 0; i < box.getAdapter().getCount(); i++) {
			// Each suggestion is an AppStore, and the No stores found row is read through getName
			// as well.
			names.append(((AppStore) box.getAdapter().getItem(i)).getName()).append("\n");
		}
		return names.toString();
	}

	/** The stores screen's search button, reached with the main screen's Order button. */
	private StoreSearchActivity openSearch(StoresTabActivity tabs) {
		tap(tabs, "Search");
		return startNext(tabs, StoreSearchActivity.class);
	}

	@Test
	public void searchListsStoresByPartOfANameOrTypeAndNoStoresFoundOtherwise() {
		StoreSearchActivity search = openSearch(openStores(R.id.btn_order));
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView);
		// Matching ignores case: parra and KIOSK each find one store.
		assertEquals("Aroma Cafe Parramatta\n", search(box, "parra"));
		assertEquals("Aroma Kiosk Surry Hills\n", search(box, "KIOSK"));
		// Calls the box's click listener for suggestion 0, as a tap would, which opens that
		// store's page.
		box.getOnItemClickListener().onItemClick(null, null, 0, box.getAdapter().getItemId(0));
		assertOpens(StoreProductCategoriesActivity.class, 3, shadowOf(search).getNextStartedActivity());
		assertEquals("No stores found\n", search(box, "pizza"));
	}

	@Test
	@Config(shadows = PostcodeGeocoder.class)
	public void searchFetchesTheStoresWhenNoneAreCachedAndAnUnknownPostcodeIsReported() {
		StoresTabActivity tabs = openStores(R.id.btn_order);
		noq().setStores(new ArrayList<AppStore>()); // as after a move, before the list tab fetches again
		StoreSearchActivity search = openSearch(tabs);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the fetches of onCreate and onResume
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView);
		assertEquals("Aroma Cafe Darling Harbour\n", search(box, "harb"));
		box.getOnItemClickListener().onItemClick(null, null, 0, box.getAdapter().getItemId(0));
		assertOpens(StoreProductCategoriesActivity.class, 2, shadowOf(search).getNextStartedActivity());
		box.setText("0000"); // looked up as a postcode, which is not found
		// The failed postcode lookup is reported by a toast that arrives asynchronously, hence the
		// wait.
		waitFor(() -> "Couldn't retrieve results, please try again".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchTakesTheOneStoreInRangeThatNoQHolds() {
		// A search radius of 1 is set in the preferences before any screen opens; the search still
		// offers the store and opens store 1.
		PreferenceManager.getDefaultSharedPreferences(noq()).edit().putString(NoQ.PREFS_KEY_SEARCH_RADIUS, "1").commit();
		StoreSearchActivity search = openSearch(openStores(R.id.btn_rewards));
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView);
		assertEquals("Aroma Cafe Martin Place\n", search(box, "martin"));
		box.getOnItemClickListener().onItemClick(null, null, 0, box.getAdapter().getItemId(0));
		assertOpens(StoreProductCategoriesActivity.class, 1, shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void aStoreTypeListsOnlyTheStoresOfThatType() {
		StoreSearchActivity search = openSearch(openStores(R.id.btn_order));
		// Category opens ItemsActivity, which lists the store types.
		tap(search, "Category");
		ItemsActivity items = startNext(search, ItemsActivity.class);
		waitFor(() -> ((ListView) items.findViewById(R.id.listView1)).getAdapter().getCount() > 0);
		assertEquals("Cafe\nKiosk\nCatering\n", rows(items));
		// Row 1 is Kiosk, and it is passed on as the category extra.
		Intent kioskStores = clickRow(items, 1);
		assertEquals("Kiosk", kioskStores.getStringExtra("category"));
		// StoresListActivity built from that intent lists only stores of the given category.
		StoresListActivity kiosks = Robolectric.buildActivity(StoresListActivity.class, kioskStores).setup().get();
		waitFor(() -> noq().getStores().size() > 0);
		assertEquals("Aroma Kiosk Surry Hills 2.3km\n", rows(kiosks));
	}
}
