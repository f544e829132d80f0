/*
 * Exercises the orders screens and order-status polling after signing in through the AppTestBase
 * helpers. Orders are placed with OrderTest.placeOrder and moved on with setStatus; marking one
 * Completed or Declined makes it a past order. Polling is driven by hand through poll, which fires
 * the scheduled alarm, runs the PollerService it starts and waits for that service to stop itself;
 * notifications are then read from the shadow NotificationManager. Order matters in the polling
 * tests: the first poll only records each order's state, so only later polls after a status change
 * notify.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import au.com.mivonix.aromacafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** The orders lists, deleting a past order, order status notifications. */
public class OrdersListTest extends AppTestBase {

	/**
	 * The id is concatenated onto an empty string so that every name and value passed to ws.call
	 * is a String.
	 */
	private void setStatus(int orderId, String status, String description) throws Exception {
		ws.call("SetOrderStatus", "orderId", "" + orderId, "status", status, "statusDescription", description);
	}

	@Test
	public void ordersScreenListsCurrentThenPastOrdersWithTheirStores() throws Exception {
		signIn("bob@example.com", "4321");
		// The two orders go to different stores, 1 and 2, so each list row can be matched to its
		// order by the store name it shows.
		int current = OrderTest.placeOrder(ws, 1), past = OrderTest.placeOrder(ws, 2);
		setStatus(past, "Completed", "Collected");
		Activity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		// Row titles are looked up from the loaded stores by id, so the stores must be in before
		// any row is read.
		waitFor(() -> noq().getStores().size() > 0);
		main.findViewById(R.id.btn_pastorders).performClick();
		Activity orders = startNext(main, OrdersListActivity.class);
		ListView list = orders.findViewById(R.id.listView1);
		// The first pass checks the current list, which holds only the current order, then opens
		// past orders; the second pass checks the past list holds only the completed order, and
		// its header click must leave that list showing, as checked after the loop.
		for (int shown : new int[] { current, past }) {
			waitFor(() -> list.getCount() == 1 && list.getItemIdAtPosition(0) == shown);
			// For the past order this picks store 2, otherwise store 1.
			assertEquals(noq().getStoreById(shown == past ? 2 : 1).getName(), OrderTest.text(list.getAdapter().getView(0, null, list), R.id.title));
			orders.findViewById(shown == current ? R.id.pastOrdersButton : R.id.orderTypeHeader).performClick();
		}
		assertEquals("Past Orders", OrderTest.text(orders, R.id.orderTypeHeader));
		// The id argument of the item click is the order id, which the order screen receives as
		// orderId together with pastOrder set to true.
		list.performItemClick(null, 0, past);
		Intent opened = shadowOf(orders).getNextStartedActivity();
		assertEquals(ShowOrderActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(past, opened.getIntExtra("orderId", 0));
		assertTrue(opened.getBooleanExtra("pastOrder", false));
	}

	@Test
	public void deletingAPastOrderRemovesItFromThePastOrders() throws Exception {
		signIn("bob@example.com", "4321");
		OrderTest.cacheStores(ws, noq());
		setStatus(OrderTest.placeOrder(ws, 1), "Declined", "Closing early");
		// The declined order is the only past order at store 1, so the list starts with one row.
		Activity previous = start(ShowOrdersListActivity.class, new Intent().putExtra("storeId", 1)).get();
		assertEquals(1, ((ListView) previous.findViewById(R.id.listView1)).getCount());
		// The delete finishes asynchronously, so the test waits for its toast before counting rows
		// again.
		previous.onContextItemSelected(OrderTest.contextItem(R.id.listView1, 0));
		waitFor(() -> "Order deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) previous.findViewById(R.id.listView1)).getCount());
		assertTrue(noq().getPreviousOrders(1).isEmpty()); // the store page's count
		// An empty JSON array from GetPastOrdersForFranchise shows the delete was sent through ws,
		// not only removed from the local lists.
		assertEquals("[]", ws.call("GetPastOrdersForFranchise", "email", "bob@example.com", "userPin", "4321", "franchiseId", "59").toString());
	}

	/**
	 * getNextStartedService takes the intent off the queue, so each poll sees only the service
	 * this firing of the alarm started.
	 */
	private void poll(PendingIntent alarm) throws Exception {
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(noq()).getNextStartedService();
		assertEquals(PollerService.class.getName(), started.getComponent().getClassName());
		// The service is started with flags 0 and start id 1; waiting until it stops itself
		// ensures the poll's work is done before anything is asserted.
		Service poller = Robolectric.buildService(PollerService.class, started).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(poller).isStoppedBySelf());
	}

	@Test
	public void signInSetsTheAlarmWhosePollsNotifyChangedAndDeclinedOrders() throws Exception {
		signIn("bob@example.com", "4321");
		int ready = OrderTest.placeOrder(ws, 1), declined = OrderTest.placeOrder(ws, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) noq().getSystemService(Context.ALARM_SERVICE));
		// Sign-in scheduled this alarm; peeking does not remove it, so the same PendingIntent is
		// sent for every poll below.
		PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
		assertEquals("CHECK_ORDER_STATUS", shadowOf(alarm).getSavedIntent().getAction());
		NotificationManager manager = (NotificationManager) noq().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		poll(alarm); // first sight of both orders
		assertTrue(notes.getAllNotifications().isEmpty());

		setStatus(ready, "Ready", "Ready to collect");
		setStatus(declined, "Declined", "Sold out");
		poll(alarm);
		// The ready and declined orders post under two different notification ids, so each keeps
		// its own notification.
		Notification changed = notes.getNotification(NoQ.ORDER_STATUS_NOTIFICATION);
		assertEquals("Order status changed", changed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ready to collect", changed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("NoQ Order Declined", notes.getNotification(NoQ.ORDER_DECLINED_NOTIFICATION).tickerText.toString());

		// With every notification cleared, an empty list after the next poll shows an unchanged
		// poll posts nothing.
		manager.cancelAll();
		poll(alarm); // nothing changed
		assertTrue(notes.getAllNotifications().isEmpty());
		noq().signOut();
		// Signing out cancels the polling alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void anOrderPlacedAfterAnEmptyPollIsPolledAgain() throws Exception {
		signIn("bob@example.com", "4321");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) noq().getSystemService(Context.ALARM_SERVICE));
		poll(alarms.peekNextScheduledAlarm().operation); // no current order: the alarm goes
		// A poll that finds no current order leaves no alarm scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		OrderTest.cacheStores(ws, noq());
		noq().addToCart(1, OrderTest.coffee(ws, 0));
		Activity placing = start(FinalOrder.class, new Intent().putExtra("storeId", 1)).get();
		// The placing screen starts its next activity once the order is placed, which is what this
		// wait detects.
		waitFor(() -> shadowOf(placing).peekNextStartedActivity() != null);
		// Placing the order must schedule the alarm again, so it is read afresh here.
		PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
		// This poll sees the new order for the first time; only the poll after the status change
		// notifies.
		poll(alarm);
		// The order placed through the screen is the only one in this test, so it is at index 0.
		setStatus(ws.orders().get(0).get("Id").getAsInt(), "Ready", "Ready to collect");
		poll(alarm);
		Notification changed = shadowOf((NotificationManager) noq().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NoQ.ORDER_STATUS_NOTIFICATION);
		assertEquals("Ready to collect", changed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void ordersWhoseStoreIsNotLoadedShowRowsWithoutAStore() throws Exception {
		signIn("bob@example.com", "4321"); // no stores fetched
		setStatus(OrderTest.placeOrder(ws, 1), "Declined", "Closing early");
		ListView previous = start(ShowOrdersListActivity.class, new Intent().putExtra("storeId", 1)).get().findViewById(R.id.listView1);
		assertEquals("", OrderTest.text(previous.getAdapter().getView(0, null, previous), R.id.title));
		Activity orders = start(OrdersListActivity.class, new Intent()).get();
		orders.findViewById(R.id.pastOrdersButton).performClick();
		ListView list = orders.findViewById(R.id.listView1);
		// The row exists once the past order arrives; its title is read only after the connection
		// stops.
		waitFor(() -> list.getCount() == 1);
		ws.stop(); // offline: the store cannot be fetched either
		assertEquals("", OrderTest.text(list.getAdapter().getView(0, null, list), R.id.title));
	}
}
