/*
 * Exercises the store screens: the category list of StoreProductCategoriesActivity, its hours
 * screen, a category's products, and the product screen that builds cart items. Most tests first
 * run NoQActivity so that noq() caches the stores, then open a store page by id through storePage
 * and wait for its categories. Others reach a page by id alone, so the page must fetch the store
 * itself. Helpers make the adapter draw each row and join the texts of chosen views, so a whole
 * list can be compared as one string. Tests that change ws data or handlers do so before the
 * screens open, and two hold AsyncTask work back to check what a screen does before that work
 * runs.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppProduct;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class StoreMenuTest extends AppTestBase {

	/** The store page, with the stores cached by the main screen first when cached is true. */
	private StoreProductCategoriesActivity storePage(int storeId, boolean cached) {
		// With cached false, no main screen runs first, so the page cannot take the store from a
		// list that main screen fetched.
		if (cached) {
			Robolectric.buildActivity(NoQActivity.class).setup();
			waitFor(() -> noq().getStores().size() > 0);
		}
		StoreProductCategoriesActivity page = start(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", storeId)).get();
		// Waits for noq() to hold the store's categories before returning, so callers can read the
		// list at once.
		waitFor(() -> noq().getStoreCategories(storeId) != null);
		return page;
	}

	private static String text(Object from, int id) {
		// Looks the id up under an activity's window or under a row view, so the same helper reads
		// whole screens and adapter rows.
		View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The list's rows as the adapter draws them, each as the texts of the given views. */
	private static String rows(ListView list, int... ids) {
		// Views within a row are joined by a space and each row ends with |, so a Coffee row with
		// 4 items reads Coffee 4|.
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as convertView makes the adapter inflate a fresh row each time, so the
			// texts are the ones the adapter sets, not those left in a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : ids) {
				rows += text(row, id) + (id == ids[ids.length - 1] ? "|" : " ");
			}
		}
		return rows;
	}

	private static void clickRow(ListView list, int position) {
		// Calls the list's item click with no view and the adapter's id for that position, which
		// is what the list's OnItemClickListener receives.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** Store 1's Coffee products. */
	private StoreProductsActivity coffee() {
		// Row 1 is Coffee because Specials takes row 0 when no member is signed in.
		ListView categories = storePage(1, true).findViewById(R.id.listView1);
		clickRow(categories, 1);
		// The next activity is taken from the page that owns the list.
		StoreProductsActivity products = startNext((Activity) categories.getContext(), StoreProductsActivity.class);
		waitFor(() -> ((ListView) products.findViewById(R.id.list_view_products)).getAdapter().getCount() > 0);
		return products;
	}

	@Test
	public void storePageListsSpecialsAndCategoriesAndNoClosedSignWhenOpen() {
		StoreProductCategoriesActivity page = storePage(1, true); // open 0 to 2359 every day
		assertEquals("Aroma Cafe Martin Place", text(page, R.id.storeName));
		// Each row is a category title and its item count, with Specials ahead of the menu
		// categories.
		assertEquals("Specials 2|Coffee 4|Food 3|Cold Drinks 2|",
				rows(page.findViewById(R.id.listView1), R.id.title, R.id.product_categories_items));
		// When the store is open, the closed sign is GONE rather than INVISIBLE.
		assertEquals(View.GONE, page.findViewById(R.id.closed_sign).getVisibility());
	}

	/** Reached by id alone (not among the cached stores), the page fetches the store. */
	@Test
	public void storeWithNoHoursTodayShowsTheClosedSign() {
		// Store 4 has no opening time for today, so the closed sign shows whatever the hour.
		StoreProductCategoriesActivity page = storePage(4, false);
		assertEquals("Aroma Cafe Parramatta", text(page, R.id.storeName));
		assertEquals(View.VISIBLE, page.findViewById(R.id.closed_sign).getVisibility());
	}

	/** A store with specials whose category request brings nothing still lists its Specials row. */
	@Test
	public void specialsRowShowsWhenTheStoreHasNoCategories() {
		// With an empty array from GetStoreProductCategories, only the Specials row remains, so
		// the wait is for exactly one row.
		ws.register("GetStoreProductCategories", p -> new JsonArray());
		Robolectric.buildActivity(NoQActivity.class).setup();
		waitFor(() -> noq().getStores().size() > 0);
		ListView list = start(StoreProductCategoriesActivity.class, new Intent().putExtra("storeId", 1)).get()
				.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Specials 2|", rows(list, R.id.title, R.id.product_categories_items));
	}

	/** A store lookup that finds no store (d is null) closes the store page and the hours screen. */
	@Test
	public void storeScreensReachedByIdCloseWhenTheLookupFindsNoStore() {
		// GetStore answers null from here on; each screen is started separately and must finish on
		// its own.
		ws.register("GetStore", p -> null);
		StoreProductCategoriesActivity page = start(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", 1)).get();
		waitFor(page::isFinishing);
		StoreHoursActivity hours = start(StoreHoursActivity.class, new Intent().putExtra("storeId", 1)).get();
		waitFor(hours::isFinishing);
	}

	/** Leaving the page while the previous orders load closes its loading dialog and loads no more. */
	@Test
	public void leavingTheStorePageWhileItLoadsClosesTheLoadingDialog() {
		Robolectric.buildActivity(NoQActivity.class).setup();
		waitFor(() -> noq().getStores().size() > 0);
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask submitted from here is queued in held instead of running, so the page's
		// loading dialog stays up while the test leaves the page.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<StoreProductCategoriesActivity> page = start(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", 1));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Back press, then the full pause, stop and destroy sequence; the dialog must already be
		// closed before the held work runs.
		page.get().onBackPressed();
		page.pause().stop().destroy();
		assertFalse(loading.isShowing());
		// Runs a copy of held, so tasks queued while the work runs cannot change the list being
		// iterated; idling the main looper then delivers any posted results.
		new ArrayList<Runnable>(held).forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the closed one, so no new loading dialog opened after the
		// page was destroyed.
		assertEquals(loading, ShadowDialog.getLatestDialog());
	}

	@Test
	public void previousOrdersRowCountsTheMembersFinishedOrdersAtTheStore() throws Exception {
		signIn("alice@example.com", "1234");
		// Three orders, two at store 1 and one at store 2; with the first and third completed,
		// store 1 has exactly one finished order.
		int[] stores = { 1, 1, 2 };
		for (int i = 0; i < stores.length; i++) {
			JsonObject order = (JsonObject) ws.call("RequestOrder", "email", "alice@example.com", "userPin", "1234",
					"order", "{\"StoreId\":" + stores[i] + "}");
			if (i != 1) { // the second stays open, so it is no past order
				ws.call("SetOrderStatus", "orderId", order.get("Id").getAsString(), "status", "Completed");
			}
		}
		StoreProductCategoriesActivity page = storePage(1, true);
		ListView list = page.findViewById(R.id.listView1);
		// A signed-in member with a finished order at this store gets a Previous Orders row,
		// counting 1, above Specials.
		assertEquals("Previous Orders 1|Specials 2|Coffee 4|Food 3|Cold Drinks 2|",
				rows(list, R.id.title, R.id.product_categories_items));
		// Row 0 is now Previous Orders, which opens ShowOrdersListActivity for the same store.
		clickRow(list, 0);
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowOrdersListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("storeId", 0));
	}

	@Test
	public void previousOrdersAreFetchedAgainAfterAFailedFetch() throws Exception {
		signIn("alice@example.com", "1234");
		JsonObject order = (JsonObject) ws.call("RequestOrder", "email", "alice@example.com", "userPin", "1234",
				"order", "{\"StoreId\":1}");
		ws.call("SetOrderStatus", "orderId", order.get("Id").getAsString(), "status", "Completed");
		JsonObject alice = ws.memberByEmail("alice@example.com");
		alice.addProperty("userPin", "0000"); // the service refuses the first fetch
		// The first page opens while the PIN is refused; the PIN is then restored, and a second
		// page, opened without rerunning the main screen, must fetch the orders again.
		storePage(1, true);
		alice.addProperty("userPin", "1234");
		ListView list = storePage(1, false).findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() > 3);
		assertEquals("Previous Orders 1|Specials 2|Coffee 4|Food 3|Cold Drinks 2|",
				rows(list, R.id.title, R.id.product_categories_items));
	}

	@Test
	public void hoursScreenListsTheWeekWithClosedDays() {
		JsonArray times = ws.store(5).getAsJsonArray("OperationTimes"); // 700 to 1700, Sunday first
		// Index 6 is removed before index 0 so both indices stay valid; with Sunday first, these
		// are Saturday and Sunday, which then show as Closed.
		times.remove(6);
		times.remove(0);
		StoreProductCategoriesActivity page = storePage(5, true);
		// Clicking the store banner area opens the hours screen for this store.
		page.findViewById(R.id.relativeLayout).performClick();
		StoreHoursActivity hours = startNext(page, StoreHoursActivity.class);
		TableLayout table = hours.findViewById(R.id.tablelayout_store_hours);
		String week = "";
		for (int i = 0; i < table.getChildCount(); i++) {
			week += text(table.getChildAt(i), R.id.textview_day_of_week) + " "
					+ text(table.getChildAt(i), R.id.textview_opening_hours) + "|";
		}
		// Times 700 and 1700 show as 7:00 am and 5:00 pm, and days without an entry show as
		// Closed.
		assertEquals("Sunday Closed|Monday 7:00 am - 5:00 pm|Tuesday 7:00 am - 5:00 pm|Wednesday 7:00 am - 5:00 pm|"
				+ "Thursday 7:00 am - 5:00 pm|Friday 7:00 am - 5:00 pm|Saturday Closed|", week);
		assertEquals("Aroma Cafe Bourke Street", text(hours, R.id.storeName));
		assertEquals(View.INVISIBLE, hours.findViewById(R.id.storebanner_pointer).getVisibility());
	}

	/** Reached by id alone, the hours screen takes Map and Call only once it has fetched the store. */
	@Test
	public void hoursScreenTakesMapAndCallOnceTheStoreIsFetched() {
		List<Runnable> held = new ArrayList<Runnable>();
		// With AsyncTask work queued in held, the store fetch has not run when Map and Call are
		// clicked, so neither starts an activity.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		StoreHoursActivity hours = start(StoreHoursActivity.class, new Intent().putExtra("storeId", 5)).get();
		hours.findViewById(R.id.btn_map).performClick();
		hours.findViewById(R.id.btn_call).performClick();
		assertNull(shadowOf(hours).getNextStartedActivity());
		// Running the held fetch lets the store name show, after which Map starts an activity
		// carrying store 5.
		held.forEach(Runnable::run);
		waitFor(() -> text(hours, R.id.storeName).equals("Aroma Cafe Bourke Street"));
		hours.findViewById(R.id.btn_map).performClick();
		assertEquals(5, shadowOf(hours).getNextStartedActivity().getIntExtra("storeId", 0));
	}

	@Test
	public void categoryListsItsProductsAndAddingTwoUpdatesTheCartButton() {
		StoreProductsActivity products = coffee();
		ListView list = products.findViewById(R.id.list_view_products);
		assertEquals("Coffee", text(products, R.id.viewDescription));
		assertEquals("Flat White Small $3.50|Cappuccino Small $3.50|Latte Small $3.60|Long Black Regular $3.20|",
				rows(list, R.id.text_product_title, R.id.text_product_size, R.id.text_product_price));
		// The cart total stays hidden while the cart is empty.
		assertEquals(View.INVISIBLE, products.findViewById(R.id.cart_total).getVisibility());

		// Add is clicked on freshly drawn rows, which still act on the product at that position:
		// 3.50 plus 3.60 gives 2 items and $7.10.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_product_add).performClick();
		list.getAdapter().getView(2, null, list).findViewById(R.id.button_product_add).performClick();
		assertEquals(View.VISIBLE, products.findViewById(R.id.cart_total).getVisibility());
		assertEquals("2 items\n$7.10", text(products, R.id.cart_total));
	}

	/** Ticks the items of the group's MultiSpinner (by position) and closes its list with OK. */
	private void tick(ViewGroup group, int... items) {
		// Clicking the group name opens the MultiSpinner's dialog; clickOnItem toggles, so ticking
		// an item that is already ticked clears it, as the later caramel tick does.
		group.findViewById(R.id.textview_product_group_name).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		waitFor(() -> dialog.getListView().getChildCount() > 0); // drawn rows carry the earlier ticks
		for (int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		// The positive button closes the list, and the price and notes then show the ticks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void productScreenAddsTheChosenSizeAndExtrasWithTheirOwnNotes() {
		StoreProductsActivity products = coffee();
		clickRow(products.findViewById(R.id.list_view_products), 0);
		ProductActivity product = startNext(products, ProductActivity.class);
		ViewGroup groups = product.findViewById(R.id.product_groups);
		assertEquals("Flat White", text(product, R.id.product_name));
		assertEquals("$3.50", text(product, R.id.product_price));
		// Three groups, in this order: size, extras to add, ingredients to remove; the child
		// indices used below rely on that order.
		assertEquals("Step 1|Step 2, add: |Step 3, remove: |", stepTexts(groups));

		ViewGroup sizes = (ViewGroup) groups.getChildAt(0);
		sizes.findViewById(R.id.textview_product_group_name).performClick();
		((Spinner) sizes.findViewById(R.id.product_size_spin)).setSelection(1);
		waitFor(() -> text(product, R.id.product_price).equals("$4.50"));
		assertEquals("Large", text(product, R.id.product_size));

		tick((ViewGroup) groups.getChildAt(1), 0, 2); // Extra shot 0.50, Caramel syrup 0.70
		// Large 4.50 plus 0.50 plus 0.70 gives 5.70.
		waitFor(() -> text(product, R.id.product_price).equals("$5.70"));
		tick((ViewGroup) groups.getChildAt(2), 0); // Sugar
		// Notes list added extras with + and removed ingredients with -, one to a line, in group
		// order.
		waitFor(() -> text(product, R.id.order_notes_field).equals("+ Extra shot\n+ Caramel syrup\n- Sugar\n"));

		TextView notes = product.findViewById(R.id.order_notes_field);
		// Free text is appended after the generated lines, so the stored note keeps both.
		notes.setText(notes.getText() + "Extra hot");
		product.findViewById(R.id.button_add_product).performClick();
		assertEquals("1 item\n$5.70", text(product, R.id.cart_total));

		// the screen changes after the add (caramel off, new notes) reach only the next item
		tick((ViewGroup) groups.getChildAt(1), 2);
		waitFor(() -> text(product, R.id.product_price).equals("$5.00"));
		notes.setText("Takeaway");
		product.findViewById(R.id.button_add_product).performClick();
		// 5.70 plus 5.00 gives 10.70, so the first item kept its price.
		assertEquals("2 items\n$10.70", text(product, R.id.cart_total));

		// getCart(1) holds store 1's items in the order they were added; the first must still
		// carry Large, both extras, Sugar removed and its own notes.
		AppProduct first = noq().getCart(1).get(0);
		assertEquals("+ Extra shot\n+ Caramel syrup\n- Sugar\nExtra hot", first.getOrderNotes());
		assertEquals("Large", Util.getDefaultSize(first.getSizes()).getName());
		assertTrue(first.getOptionalExtras()[0].isSelected() && first.getOptionalExtras()[2].isSelected());
		assertFalse(first.getOptionalExtras()[1].isSelected());
		assertTrue(first.getRemovableIngredients()[0].isRemoved());
		AppProduct second = noq().getCart(1).get(1);
		assertEquals("Takeaway", second.getOrderNotes());
		assertFalse(second.getOptionalExtras()[2].isSelected());
	}

	/** A product may come with no extras array or no removables array: it shows, ticks and adds. */
	@Test
	public void productWithoutExtrasOrWithoutRemovablesShowsTicksAndAdds() {
		// The menu data is changed in place before coffee() opens the screens, so the products
		// arrive without the removed arrays.
		JsonArray coffees = ws.data("menus").getAsJsonObject().getAsJsonObject("standard")
				.getAsJsonArray("Categories").get(0).getAsJsonObject().getAsJsonArray("Products");
		coffees.get(0).getAsJsonObject().remove("OptionalExtras"); // Flat White: sizes and Sugar
		coffees.get(2).getAsJsonObject().remove("RemovableIngredients"); // Latte: sizes and extras
		StoreProductsActivity products = coffee();
		ListView list = products.findViewById(R.id.list_view_products);
		clickRow(list, 0);
		ProductActivity flatWhite = startNext(products, ProductActivity.class);
		assertEquals("$3.50", text(flatWhite, R.id.product_price));
		// With no extras array, the removables group becomes child 1, so item 0 is Sugar.
		tick((ViewGroup) ((ViewGroup) flatWhite.findViewById(R.id.product_groups)).getChildAt(1), 0);
		waitFor(() -> text(flatWhite, R.id.order_notes_field).equals("- Sugar\n"));
		flatWhite.findViewById(R.id.button_add_product).performClick();

		clickRow(list, 2);
		ProductActivity latte = startNext(products, ProductActivity.class);
		tick((ViewGroup) ((ViewGroup) latte.findViewById(R.id.product_groups)).getChildAt(1), 0); // Extra shot
		waitFor(() -> text(latte, R.id.order_notes_field).equals("+ Extra shot\n"));
		// Latte Small at 3.60 plus Extra shot at 0.50 gives 4.10; with Flat White at 3.50, the
		// cart of two comes to 7.60.
		assertEquals("$4.10", text(latte, R.id.product_price));
		latte.findViewById(R.id.button_add_product).performClick();
		assertEquals("2 items\n$7.60", text(latte, R.id.cart_total));
	}

	/**
	 * Reads each group's step label in child order, ending each with |.
	 */
	private static String stepTexts(ViewGroup groups) {
		String steps = "";
		for (int i = 0; i < groups.getChildCount(); i++) {
			steps += text(groups.getChildAt(i), R.id.textview_product_group_step) + "|";
		}
		return steps;
	}
}
