/*
 * Tests a store's coupon list on the rewards screen: how each coupon row and its detail row
 * render, how the button moves from REDEEM through STAFF VERIFICATION to a counted redemption, and
 * how a discount coupon fills the store cart and becomes an order. openRewards goes through the
 * main screen so the rewards screen is started with the intent that screen produced, and row
 * scrolls a group or its first child on screen before it is read, expanding the group first when
 * needed. coupon reads a coupon back from ws so redemption counts can be checked after the app
 * acts. Expected texts follow the coupon data ws serves.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RewardsTest extends AppTestBase {

	/** Main screen, Rewards, then a tap on the store, which opens its coupons with the same intent. */
	private RewardsActivity openRewards(int storeId) {
		Activity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		// The Rewards button is clicked only after stores have loaded.
		waitFor(() -> noq().getStores().size() > 0);
		main.findViewById(R.id.btn_rewards).performClick();
		Intent stores = shadowOf(main).getNextStartedActivity();
		// setClass points the stores screen's intent at RewardsActivity and storeId selects the
		// store, as a tap on that store would.
		RewardsActivity rewards = start(RewardsActivity.class,
				stores.setClass(noq(), RewardsActivity.class).putExtra("storeId", storeId)).get();
		// A laid-out child means the coupons have arrived and rows are drawn.
		waitFor(() -> list(rewards).getChildCount() > 0);
		return rewards;
	}

	private ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.rewards_listview);
	}

	/** A coupon's row on screen, or (details) the row under it, tapping the coupon open for that. */
	private View row(Activity a, int group, boolean details) {
		ExpandableListView list = list(a);
		// Child rows exist only while their group is expanded, so the group row is fetched and
		// tapped open first; the recursive call with details false returns that group row.
		if (details && !list.isGroupExpanded(group)) {
			View coupon = row(a, group, false);
			list.performItemClick(coupon, list.getPositionForView(coupon), 0);
		}
		// The packed position becomes a flat index that counts expanded children, e.g. with group
		// 0 expanded and holding one child, group 1 is at flat position 2.
		int flat = list.getFlatListPosition(details ? ExpandableListView.getPackedPositionForChild(group, 0)
				: ExpandableListView.getPackedPositionForGroup(group));
		list.setSelection(flat);
		waitFor(() -> list.getFirstVisiblePosition() <= flat && flat <= list.getLastVisiblePosition());
		// The list holds views only for visible positions, so the child index is the flat position
		// minus the first visible one.
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The coupon as the stand-in serves it now. */
	private JsonObject coupon(int id) throws Exception {
		for (JsonElement c : ((JsonElement) ws.call("GetCouponsForStore", "storeId", "\"1\"")).getAsJsonArray()) {
			if (c.getAsJsonObject().get("Id").getAsInt() == id) {
				return c.getAsJsonObject();
			}
		}
		// No coupon with that id gives null.
		return null;
	}

	@Test
	public void couponsOfAStoreShowTheirDaysAndCounts() throws Exception {
		signIn("alice@example.com", "1234");
		RewardsActivity rewards = openRewards(1);

		assertEquals("Free banana bread", text(row(rewards, 0, false), R.id.rewards_name));
		// The count row reads as days left, a slash, then the number of coupons left.
		assertEquals("20 days left / 60 left", text(row(rewards, 0, false), R.id.rewards_days_left));
		assertEquals("30 days left / 188 left", text(row(rewards, 1, false), R.id.rewards_days_left));
		assertEquals("Coupon Expired", text(row(rewards, 2, false), R.id.rewards_days_left));
		// The expired coupon says so both on its row and on its detail button.
		assertEquals("COUPON EXPIRED", text(row(rewards, 2, true), R.id.rewards_button_text));
		// used two days ago, the weekly coupon waits out its 7 days
		assertEquals("60 days left / 380 left", text(row(rewards, 3, false), R.id.rewards_days_left));
		assertEquals("COUPON REDEEMED", text(row(rewards, 3, true), R.id.rewards_button_text));
	}

	@Test
	public void aReusedCouponRowShowsOnlyItsOwnCoupon() throws Exception {
		// deepCopy keeps the seeded coupon unchanged when the copy's Id and SortOrder are set.
		JsonObject second = ws.data("coupons").getAsJsonArray().get(0).getAsJsonObject().deepCopy();
		second.addProperty("Id", 15); // a second banana bread, valid and in store, listed last
		second.addProperty("SortOrder", 5);
		// The copy is added before sign-in so the list opened below includes it as group 4.
		ws.data("coupons").getAsJsonArray().add(second);
		signIn("alice@example.com", "1234");
		ExpandableListView list = list(openRewards(1));
		ExpandableListAdapter coupons = list.getExpandableListAdapter();
		// A null convertView inflates a new row; every later call passes that row back, so each
		// bind must reset what the previous coupon set.
		View row = coupons.getChildView(0, 0, true, null, list); // the banana bread, text only and valid
		coupons.getChildView(3, 0, true, row, list); // the cookie, redeemed this week
		// A coupon redeemed this week leaves its button unclickable.
		assertFalse(row.findViewById(R.id.rewards_button).isClickable());
		coupons.getChildView(2, 0, true, row, list); // the winter warmer, with an image
		// An image coupon hides the text-only view and shows the product image, which the next
		// bind must undo.
		assertEquals(View.GONE, row.findViewById(R.id.rewards_text_only).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.rewards_product_image).getVisibility());
		coupons.getChildView(0, 0, true, row, list); // the banana bread again: valid, its first tap reserves it
		assertEquals("REDEEM", text(row, R.id.rewards_button_text));
		row.findViewById(R.id.rewards_button).performClick();
		// The first tap on a valid coupon shows a dialog, which closes by itself.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		coupons.getChildView(4, 0, true, row, list); // the second one is not reserved yet
		// The copy still shows REDEEM on the reused row, so the reservation belongs to the coupon,
		// not to the view.
		assertEquals("REDEEM", text(row, R.id.rewards_button_text));
		row.findViewById(R.id.rewards_button).performClick();
		assertEquals("STAFF VERIFICATION", text(row, R.id.rewards_button_text));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void redeemingInStoreCountsOneRedemption() throws Exception {
		signIn("alice@example.com", "1234");
		RewardsActivity rewards = openRewards(1);
		View details = row(rewards, 0, true);
		assertEquals("A free slice of banana bread with any large coffee", text(details, R.id.rewards_text_only));
		details.findViewById(R.id.rewards_cell).performClick(); // the store's hours, and back
		assertEquals(StoreHoursActivity.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());

		details.findViewById(R.id.rewards_button).performClick();
		// The first tap moves the button to STAFF VERIFICATION; the second tap brings the warning
		// dialog.
		assertEquals("STAFF VERIFICATION", text(details, R.id.rewards_button_text));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// the staff member taps again and continues past the warning
		details.findViewById(R.id.rewards_button).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rewards.getString(R.string.redeem_warning), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming past the warning redeems the coupon and finishes the screen.
		waitFor(rewards::isFinishing);
		assertEquals("Coupon Redeemed", ShadowToast.getTextOfLatestToast());

		// The redemption reached ws, whose count for coupon 11 now stands at 41.
		assertEquals(41, coupon(11).get("Redeemed").getAsInt());
		// The rewards screen started again after finishing shows the fresh counts: 60 left becomes
		// 59 left and the coupon reads as redeemed.
		RewardsActivity reloaded = startNext(rewards, RewardsActivity.class);
		waitFor(() -> list(reloaded).getChildCount() > 0);
		assertEquals("20 days left / 59 left", text(row(reloaded, 0, false), R.id.rewards_days_left));
		assertEquals("COUPON REDEEMED", text(row(reloaded, 0, true), R.id.rewards_button_text));
	}

	@Test
	public void aDiscountCouponsProductIsOrderedAtItsDiscountedPrice() throws Exception {
		signIn("bob@example.com", "4321");
		RewardsActivity rewards = openRewards(1);
		View details = row(rewards, 1, true);
		TextView original = details.findViewById(R.id.rewards_product_original_price);
		assertEquals("Flat White", text(details, R.id.rewards_product_name));
		// Half of the $3.50 original price, at 50% off, gives the $1.75 discounted price.
		assertEquals("$1.75", text(details, R.id.rewards_product_discounted_price));
		assertEquals("$3.50", original.getText().toString());
		// The original price is drawn struck through, checked by the paint's strike-through flag
		// bit.
		assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("50% OFF", text(details, R.id.rewards_percent_off));
		// On a discount coupon the button adds its product to the store cart.
		details.findViewById(R.id.rewards_button).performClick();
		Button cart = rewards.findViewById(R.id.cart_total);
		assertEquals("1 item", cart.getText().toString());

		// closed and opened again, the coupon keeps its prices, and a second one goes in the cart
		View coupon = row(rewards, 1, false);
		// Tapping the group row collapses it, so the next row call opens it again and rebinds the
		// detail row.
		list(rewards).performItemClick(coupon, list(rewards).getPositionForView(coupon), 0);
		details = row(rewards, 1, true);
		assertEquals("$1.75", text(details, R.id.rewards_product_discounted_price));
		assertEquals("$3.50", text(details, R.id.rewards_product_original_price));
		details.findViewById(R.id.rewards_button).performClick();
		assertEquals(View.VISIBLE, cart.getVisibility());
		assertEquals("2 items", cart.getText().toString());

		cart.performClick();
		CouponOrderActivity order = startNext(rewards, CouponOrderActivity.class);
		// Two items at $1.75 each make the $3.50 order total.
		assertEquals("$3.50", ((TextView) order.findViewById(R.id.order_total)).getText().toString());
		order.findViewById(R.id.button_place_order).performClick();
		VerifyOrderActivity verify = startNext(order, VerifyOrderActivity.class);
		verify.findViewById(R.id.recommendedTime).performClick();
		Activity pad = startNext(verify, PinVerificationActivity.class);
		// The digits tapped spell the signed-in member's PIN, 4321.
		for (int digit : new int[] { R.id.button_pin_entry_4, R.id.button_pin_entry_3, R.id.button_pin_entry_2, R.id.button_pin_entry_1 }) {
			pad.findViewById(digit).performClick();
		}
		startNext(pad, FinalOrder.class);
		// The order is sent asynchronously, so the test waits until ws holds it.
		waitFor(() -> ws.orders().size() == 1);

		for (JsonElement item : ws.orders().get(0).getAsJsonArray("Items")) {
			assertEquals(12, item.getAsJsonObject().get("CouponID").getAsInt());
			// Each item carries coupon 12 and the discounted price, not the $3.50 original.
			assertEquals(1.75, item.getAsJsonObject().get("ItemPrice").getAsDouble(), 0.001);
		}
		// Placing the order also counts coupon 12's redemptions, now 14 at ws.
		assertEquals(14, coupon(12).get("Redeemed").getAsInt());
	}

	/** Items taken out of a coupon order, one or all, leave the store's cart that the order is sent from. */
	@Test
	public void removingACouponItemOrDeletingTheOrderEmptiesTheCart() throws Exception {
		signIn("bob@example.com", "4321");
		RewardsActivity rewards = openRewards(1);
		View details = row(rewards, 1, true);
		details.findViewById(R.id.rewards_button).performClick();
		// Two taps put two items in the cart.
		details.findViewById(R.id.rewards_button).performClick();
		rewards.findViewById(R.id.cart_total).performClick();
		CouponOrderActivity order = startNext(rewards, CouponOrderActivity.class);
		// Removing row 0 leaves one item and a $1.75 total.
		order.onContextItemSelected(OrderTest.contextItem(R.id.remove_item, 0));
		assertEquals(1, noq().getCart(1).size());
		assertEquals("$1.75", ((TextView) order.findViewById(R.id.order_total)).getText().toString());
		// Deleting the order empties the store 1 cart and finishes the screen.
		order.onContextItemSelected(OrderTest.contextItem(R.id.delete_order, 0));
		assertTrue(noq().getCart(1).isEmpty() && order.isFinishing());
	}
}
