/*
 * Exercises ordering under Robolectric: filling a store's cart, the order and verify screens, the
 * day and time wheel picker, card entry, the PIN pad, FinalOrder sending the order and
 * ShowOrderActivity showing and polling it. Screens started for a result are run directly with the
 * asking intent, and answer hands their result code and intent back to the screen that asked. The
 * orders recorded by StandInWebService are then checked for what the screens sent. Static helpers
 * cache the stores, place an order through the service call without any screen, and read text from
 * views.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.*;

import com.google.gson.*;

import java.text.SimpleDateFormat;
import java.util.*;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.ws.StandInWebService;

/** Cart, order time, card, PIN, placing the order, the order screen. */
public class OrderTest extends AppTestBase {

	/**
	 * Parses the "stores" data and replaces the app's cached list with a growable ArrayList,
	 * unlike the fixed-size Arrays.asList view.
	 */
	static void cacheStores(StandInWebService ws, NoQ noq) {
		noq.setStores(new ArrayList<AppStore>(Arrays.asList(new Gson().fromJson(ws.data("stores"), AppStore[].class))));
	}

	/** Bob's order as the app POSTs it; returns its id. */
	static int placeOrder(StandInWebService ws, int storeId) throws Exception {
		// Always Bob with PIN 4321 and one Tea item; the store id is spliced into the order text,
		// and the reply's "Id" is returned.
		return ((JsonObject) ws.call("RequestOrder", "email", "bob@example.com", "userPin", "4321", "order", "{StoreId:" + storeId
				+ ",CustomerName:Bob,Items:[{ItemName:Tea,ItemSize:{},OptionalExtras:[],RemovableIngredients:[]}]}"))
				.get("Id").getAsInt();
	}

	/**
	 * Fakes a context menu choice whose menu info carries the list position that
	 * onContextItemSelected reads; target view and id are null and 0.
	 */
	static MenuItem contextItem(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	static String text(Object in, int id) {
		// An id of 0 means the given view is itself the TextView, as with wheel items.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : id == 0 ? (View) in : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void type(Activity in, int id, String text) {
		((TextView) in.findViewById(id)).setText(text);
	}

	private Activity pin(Activity from, String pin) {
		// If given the pad itself it types into it again; otherwise it takes the pad that the
		// given screen started.
		Activity pad = from instanceof PinVerificationActivity ? from : startNext(from, PinVerificationActivity.class);
		for (char digit : pin.toCharArray()) {
			// Digits 1 to 9 only: '4' gives button_pin_entry_1 + 3.
			pad.findViewById(R.id.button_pin_entry_1 + digit - '1').performClick(); // R numbers 1-9 in a row
		}
		return pad;
	}

	/** The menu's i-th coffee. */
	static AppProduct coffee(StandInWebService ws, int i) {
		// Category 0 of the "standard" menu holds the coffees.
		return new Gson().fromJson(ws.data("menus").getAsJsonObject().getAsJsonObject("standard").getAsJsonArray("Categories")
				.get(0).getAsJsonObject().getAsJsonArray("Products").get(i), AppProduct.class);
	}

	/** The menu's first two coffees, the first with an extra and without an ingredient. */
	private List<AppProduct> fillCart(int storeId) {
		cacheStores(ws, noq());
		for (int i = 0; i < 2; i++) {
			AppProduct product = coffee(ws, i);
			// Only the first coffee gets its first extra selected and its first ingredient
			// removed; the second stays plain.
			product.getOptionalExtras()[0].setSelected(i == 0);
			product.getRemovableIngredients()[0].setRemoved(i == 0);
			noq().addToCart(storeId, product);
		}
		return noq().getCart(storeId);
	}

	private <T extends Activity> T open(Class<T> screen, int storeId) {
		// The store id travels as the "storeId" extra.
		return start(screen, new Intent().putExtra("storeId", storeId)).get();
	}

	private void answer(Activity asker, IntentForResult asked, Activity answering) {
		// Returns the answering screen's result code and intent to the asker as if that screen had
		// finished.
		shadowOf(asker).receiveResult(asked.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
	}

	@Test
	public void placesAnOrderForAPickedSlotWithANewCardAndThePin() throws Exception {
		signIn("alice@example.com", "1234");
		AppProduct coffee = fillCart(2).get(0);
		// Taken before ordering, because placing the order empties the cart.
		float total = (float) noq().getCartTotal(2);
		Activity order = open(OrderActivity.class, 2);
		order.findViewById(R.id.button_place_order).performClick();
		Activity verify = startNext(order, VerifyOrderActivity.class);
		verify.findViewById(R.id.selectTime).performClick();
		IntentForResult asked = shadowOf(verify).getNextStartedActivityForResult();
		// The picker runs with the very intent the verify screen sent.
		Activity picker = start(WheelDatePicker.class, asked.intent).get();
		((WheelView) picker.findViewById(R.id.wheelview_day)).setCurrentItem(1); // the next day: all its order hours
		WheelView times = picker.findViewById(R.id.wheelview_time);
		picker.findViewById(R.id.button_accept_times).performClick(); // its first slot says which day it is
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(shadowOf(picker).getResultIntent().getLongExtra("recommendedTime", 0));
		// Hours are HHMM numbers: a start of 730 gives hour 730 / 100 = 7 and minute 730 % 100 =
		// 30.
		AppOperationTime hours = Util.getOperatingTimesForDay(noq().getStoreById(2), day).getOrder(); // open every day
		day.set(Calendar.HOUR_OF_DAY, hours.getStart() / 100);
		day.set(Calendar.MINUTE, hours.getStart() % 100);
		SimpleDateFormat slot = new SimpleDateFormat(" h:mm a");
		// Slots run every 15 minutes from the opening time; day moves on one slot per item.
		for (int i = 0; i < times.getViewAdapter().getItemsCount(); i++, day.add(Calendar.MINUTE, 15)) {
			assertEquals(slot.format(day.getTime()), text(times.getViewAdapter().getItem(i, null, times), 0));
		}
		// After the last slot plus 15 minutes the loop reaches the closing time, so with 700 to
		// 1700 the slots are 7:00 to 16:45, 40 in all.
		assertEquals(hours.getEnd(), day.get(Calendar.HOUR_OF_DAY) * 100 + day.get(Calendar.MINUTE));
		times.setCurrentItem(2);
		// Item 2 is the third slot, 30 minutes after opening.
		String chosen = text(times.getViewAdapter().getItem(2, null, times), 0);
		picker.findViewById(R.id.button_accept_times).performClick();
		long due = shadowOf(picker).getResultIntent().getLongExtra("recommendedTime", 0);
		answer(verify, asked, picker);
		asked = shadowOf(verify).getNextStartedActivityForResult(); // Alice has no card yet
		Activity card = start(UpdateCreditCard.class, asked.intent).get();
		type(card, R.id.creditCardNumberEditText, "5555 4444 3333 1111");
		type(card, R.id.creditCardTypeEditText, "MasterCard");
		type(card, R.id.creditCardExpiryEditText, "10/2031");
		card.findViewById(R.id.replaceCCDetailsButton).performClick();
		// The card screen finishes only after saving, which happens asynchronously.
		waitFor(card::isFinishing);
		answer(verify, asked, card);
		Activity placing = startNext(pin(verify, "1234"), FinalOrder.class);
		waitFor(() -> shadowOf(placing).peekNextStartedActivity() != null);
		ShowOrderActivity shown = startNext(placing, ShowOrderActivity.class);
		TableLayout table = shown.findViewById(R.id.tableLayout1);
		waitFor(() -> table.getChildCount() == 4); // two items, GST, total
		shown.onPause();

		assertEquals(chosen, slot.format(new Date(due)));
		// The stored DateDue equals the chosen time in the service's JSON date form.
		assertEquals(StandInWebService.jsonDate(due), ws.orders().get(0).get("DateDue").getAsString());
		assertTrue(text(table.getChildAt(0), R.id.itemDescriptionTextView).matches(coffee.getName() + "\\s+Size: \\w+\\s+Added:\\s+"
				+ coffee.getOptionalExtras()[0].getName() + "\\s+Removed:\\s+" + coffee.getRemovableIngredients()[0].getName() + "\\s*"));
		// GST is one eleventh of the GST-inclusive total: $11.00 gives $1.00.
		assertEquals(Util.formatCurrency(total / 11), text(table.getChildAt(2), R.id.itemPriceTextView));
		assertEquals(Util.formatCurrency(total), text(table.getChildAt(3), R.id.itemPriceTextView));
		assertTrue(noq().getCart(2).isEmpty());
	}

	@Test
	public void threeWrongPinsDoNotOrder() throws Exception {
		signIn("bob@example.com", "4321");
		fillCart(1);
		Activity verify = open(VerifyOrderActivity.class, 1);
		verify.findViewById(R.id.recommendedTime).performClick(); // Bob's card is good: straight to the PIN
		// The first wrong PIN only asks again.
		Activity pad = pin(verify, "1111");
		assertEquals("Incorrect PIN, please try again.", text(pad, R.id.textview_pin_entry_prompt));
		pin(pin(pad, "2222"), "3333");
		// After the third wrong PIN the pad sends the member back to NoQActivity.
		assertEquals(NoQActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ws.orders().isEmpty());
	}

	@Test
	public void removingAnItemAndDeletingTheOrderEmptyTheCart() {
		AppProduct second = fillCart(1).get(1);
		// With the cached list cleared, the order screen can only find store 1 as the temporary
		// store.
		noq().setTempStore(noq().getStoreById(1));
		noq().setStores(null); // the store is no longer in the cached list
		Activity order = open(OrderActivity.class, 1);
		// Removing position 0 leaves just the second coffee.
		order.onContextItemSelected(contextItem(R.id.remove_item, 0));
		assertEquals(Arrays.asList(second), noq().getCart(1));
		assertEquals(Util.formatCurrency((float) noq().getCartTotal(1)), text(order, R.id.order_total));
		ListView list = order.findViewById(R.id.listView1);
		// Removing the last item empties the cart and closes the screen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_product_remove).performClick();
		assertTrue(noq().getCart(1).isEmpty() && order.isFinishing());

		fillCart(1);
		order = open(OrderActivity.class, 1);
		// delete_order clears the whole cart whatever the position.
		order.onContextItemSelected(contextItem(R.id.delete_order, 1));
		assertTrue(noq().getCart(1).isEmpty() && order.isFinishing());
	}

	@Test
	public void storesOtherTimeIsAcceptedOrTheOrderCancelled() throws Exception {
		signIn("bob@example.com", "4321");
		cacheStores(ws, noq());
		String proposed = StandInWebService.jsonDate(System.currentTimeMillis() + 3600000);
		for (String answer : new String[] { "Accepted", "Cancelled" }) {
			int id = placeOrder(ws, 1);
			ws.call("SetOrderStatus", "orderId", "" + id, "status", "DeclinedAltTime", "statusDescription", "In an hour?",
					"proposedTime", proposed.replaceAll("\\D", ""));
			// Cleared so the wait below sees only this pass's alert.
			ShadowAlertDialog.reset();
			Activity shown = start(ShowOrderActivity.class, new Intent().putExtra("orderId", id)).get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("In an hour?", shadowOf(alert).getMessage().toString());
			// Positive accepts the store's time; negative cancels the order.
			alert.getButton(answer.equals("Accepted") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			waitFor(() -> text(shown, R.id.orderDetailsTextView).equals("Order " + answer));
			assertEquals(3, ((TableLayout) shown.findViewById(R.id.tableLayout1)).getChildCount()); // the tea, GST, total
			JsonObject o = ws.orders().get(ws.orders().size() - 1);
			assertEquals(answer, o.get("Status").getAsString());
			// DateDue becomes the proposed time only when it was accepted.
			assertEquals(answer.equals("Accepted"), o.get("DateDue").getAsString().equals(proposed));
		}
	}

	@Test
	public void anOrderDueTomorrowSaysTheDayItWasPlaced() throws Exception {
		signIn("bob@example.com", "4321");
		cacheStores(ws, noq());
		int id = placeOrder(ws, 1);
		JsonObject stored = ws.orders().get(0);
		// 86400000 ms moves the due time one day ahead.
		stored.addProperty("DateDue", StandInWebService.jsonDate(System.currentTimeMillis() + 86400000));
		ShowOrderActivity shown = start(ShowOrderActivity.class, new Intent().putExtra("orderId", id)).get();
		waitFor(() -> text(shown, R.id.orderDetailsTextView).startsWith("Pickup"));
		shown.onPause();
		assertEquals("Order placed " + new SimpleDateFormat("E d, MMM 'at' h:mm a").format(Util.jsonDateToDate(stored.get(
				"DateOrdered").getAsString())), text(shown, R.id.orderDatePlacedTextView));
	}

	@Test
	public void deliveryFormRefusesAnEmptyFieldAndGivesFinalOrderTheAddress() throws Exception {
		signIn("alice@example.com", "1234");
		fillCart(1);
		Activity form = open(VerifyAddress.class, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // not the saved one
		shadowOf(Looper.getMainLooper()).idle();
		String[] values = { "5 Pitt St", "Sydney", "NSW", "2000", "0400 123 456" };
		int[] fields = { R.id.streetAddressValue, R.id.suburbValue, R.id.stateValue, R.id.postCodeValue, R.id.contactNumberValue };
		// Clicks 1 to 5 each find a field still empty and must not finish; a field is filled after
		// each refusal, so only the sixth click, with all five filled, closes the form.
		for (int i = 0; i < 6; i++) {
			form.findViewById(R.id.acceptAddressButton).performClick();
			assertEquals(i == 5, form.isFinishing());
			if (i < 5) {
				type(form, fields[i], values[i]);
			}
		}
		// FinalOrder receives the form's result plus the delivery flag.
		start(FinalOrder.class, new Intent(shadowOf(form).getResultIntent()).putExtra("delivery", true));
		waitFor(() -> ws.orders().size() == 1);
		JsonObject o = ws.orders().get(0);
		assertEquals(String.join("|", values), String.join("|", o.get("DeliveryAddress").getAsString(), o.get("DeliverySuburb")
				.getAsString(), o.get("DeliveryState").getAsString(), o.get("DeliveryPostcode").getAsString(), o.get("ContactPhone").getAsString()));
	}

	@Test
	public void aDiscountedProductInTheCartIsOrderedWithItsDiscount() throws Exception {
		signIn("bob@example.com", "4321");
		cacheStores(ws, noq());
		AppProduct coffee = coffee(ws, 0);
		// A 20 percent discount must reach the order item's DiscountPercent.
		coffee.setDiscountLevel(20);
		noq().addToCart(1, coffee);
		start(FinalOrder.class, new Intent().putExtra("storeId", 1));
		waitFor(() -> ws.orders().size() == 1);
		assertEquals(20, ws.orders().get(0).getAsJsonArray("Items").get(0).getAsJsonObject().get("DiscountPercent").getAsInt());
	}

	@Test
	public void anOrderScreenPausedAndResumedPollsAgain() throws Exception {
		signIn("bob@example.com", "4321");
		cacheStores(ws, noq());
		int id = placeOrder(ws, 1);
		var shown = start(ShowOrderActivity.class, new Intent().putExtra("orderId", id));
		// A logged message starting with "{" marks the first poll's reply.
		waitFor(() -> ShadowLog.getLogsForTag("ShowOrderActivity").stream().anyMatch(l -> l.msg.startsWith("{"))); // the first poll
		shown.pause();
		// The status changes while the screen is paused, so only a poll after resume can see it.
		ws.call("SetOrderStatus", "orderId", "" + id, "status", "Ready", "statusDescription", "Ready to collect");
		shown.resume();
		waitFor(shown.get()::isFinishing); // the poll saw the change and redraws the screen
		shown.pause();
	}

	private Activity picker(int storeId, Calendar recommended) {
		return start(WheelDatePicker.class, new Intent().putExtra("storeId", storeId).putExtra("recommendedTime", recommended.getTimeInMillis())).get();
	}

	/** Store 4, which keeps no hours, failing a search for its open day that goes on past a year. */
	public static class NoHoursStore extends AppStore {
		private int asked;

		@Override
		public AppOpeningDay[] getOperationTimes() {
			// Fails on the 400th call, so a search that never finds an open day ends the test
			// instead of running on.
			assertTrue("Still searching for an open day", ++asked < 400);
			return super.getOperationTimes();
		}
	}

	@Test
	public void aStoreWithNoOrderDayClosesTheOrderTimeScreens() {
		// Parsed as NoHoursStore so the app's store is the counting subclass.
		noq().setStores(new ArrayList<AppStore>(Arrays.asList(new Gson().fromJson(ws.store(4), NoHoursStore.class))));
		assertTrue(open(VerifyOrderActivity.class, 4).isFinishing());
		assertTrue(picker(4, Calendar.getInstance()).isFinishing());
	}

	@Test
	public void pickerOffersNoSlotPastClosingAndDatesASlotPastMidnightOnTheNextDay() {
		cacheStores(ws, noq());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		// 20:00 tomorrow is past closing, so the first slot falls on the day after.
		day.set(Calendar.HOUR_OF_DAY, 20); // store 5 takes orders 7:00 to 17:00 every day
		Activity picker = picker(5, day);
		WheelView times = picker.findViewById(R.id.wheelview_time);
		assertEquals(" 7:00 AM", text(times.getViewAdapter().getItem(0, null, times), 0)); // the day after

		for (AppOpeningDay open : noq().getStoreById(5).getOperationTimes()) {
			// Every day's window now runs 18:00 to 02:00, across midnight.
			open.getOrder().setStart(1800);
			open.getOrder().setEnd(200);
		}
		day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		picker = picker(5, day);
		times = picker.findViewById(R.id.wheelview_time);
		// 18:00 + 28 × 15 minutes = 25:00, that is 1:00 AM.
		times.setCurrentItem(28);
		assertEquals(" 1:00 AM", text(times.getViewAdapter().getItem(28, null, times), 0)); // of Today's window
		picker.findViewById(R.id.button_accept_times).performClick();
		day.add(Calendar.DATE, 1);
		day.set(Calendar.HOUR_OF_DAY, 1);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// The accepted slot is dated the next day at exactly 1:00:00.000.
		assertEquals(day.getTimeInMillis(), shadowOf(picker).getResultIntent().getLongExtra("recommendedTime", 0));
	}

	@Test
	public void pickerTakesTheFetchedStoreThatTheOrderTimeScreenShows() {
		cacheStores(ws, noq());
		noq().setTempStore(noq().getStoreById(5));
		// With no cached list, the picker can only use the temporary store.
		noq().setStores(null); // store 5 was opened from outside the list
		WheelView days = picker(5, Calendar.getInstance()).findViewById(R.id.wheelview_day);
		assertEquals(3, days.getViewAdapter().getItemsCount());
	}
}
