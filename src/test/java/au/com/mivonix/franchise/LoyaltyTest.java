/*
 * Drives the loyalty screens under Robolectric: each test signs a member in, opens the card screen
 * from the main screen's loyalty button and checks the cards, their ticks and the REDEEM/ORDER
 * button. Redeeming is then followed into the store list, the loyalty products and the cart, where
 * a free item is offered as pay or redeem. The helpers read views for the asserts, and waitFor
 * guards every read of content that arrives after the screen opens. Tests that change the loyalty
 * data or the menu do so before calling openCards, so the opened screens are built from the
 * changed data. Each screen is taken with startNext from the one that launched it.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoyaltyTest extends AppTestBase {

	/** Signs the member in and opens Loyalty with the main screen's button. */
	private LoyaltyCardActivity openCards(String email, String pin) throws Exception {
		signIn(email, pin);
		Activity main = Robolectric.buildActivity(NoQActivity.class).setup().get();
		// Clicks only after at least one store is cached, so the loyalty screen opens with stores
		// present.
		waitFor(() -> noq().getStores().size() > 0);
		main.findViewById(R.id.btn_loyalty).performClick();
		LoyaltyCardActivity cards = startNext(main, LoyaltyCardActivity.class);
		// An empty label means the card data has not been applied yet.
		waitFor(() -> text(cards, R.id.loyalty_redeem_order).length() > 0);
		return cards;
	}

	/**
	 * Accepts an Activity or a View; the found view must be a TextView or the cast throws.
	 */
	private static String text(Object from, int id) {
		View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The first card's ticks: T filled, U not. */
	private static String ticks(View card) {
		ViewGroup row = card.findViewById(R.id.layout_card_ticks);
		String ticks = "";
		for (int i = 0; i < row.getChildCount(); i++) {
			// The Robolectric shadow gives the resource the drawable was loaded from; "?" marks
			// any other image, so a wrong drawable fails the string comparison.
			int art = shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId();
			ticks += art == R.drawable.btn_bg_tick ? "T" : art == R.drawable.btn_bg_untick ? "U" : "?";
		}
		return ticks;
	}

	/** The loyalty products listed, once they have come. */
	private String names(ListView rows) {
		// getView with a null convertView inflates a fresh row each time; every title is followed
		// by "|", and the wait guarantees at least one row.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		String names = "";
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			names += text(rows.getAdapter().getView(i, null, rows), R.id.text_product_title) + "|";
		}
		return names;
	}

	private View firstCard(LoyaltyCardActivity cards) {
		ViewPager pager = cards.findViewById(R.id.pager);
		// The pager has no page views until its adapter has supplied them.
		waitFor(() -> pager.getChildCount() > 0);
		return pager.getChildAt(0);
	}

	@Test
	public void cardShowsFreeItemsTicksAndRedeemOrOrder() throws Exception {
		View card = firstCard(openCards("bob@example.com", "4321")); // 7 points, 5 a free coffee
		assertEquals("Coffee Card", text(card, R.id.text_card_title));
		assertEquals(View.VISIBLE, card.findViewById(R.id.image_card_badge).getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.text_card_redemptions).getVisibility());
		// 7 points with 5 per free coffee give one free item and 7 - 5 = 2 of 5 ticks, hence TTUUU
		// and REDEEM.
		assertEquals("1", text(card, R.id.text_card_redemptions));
		assertEquals("Buy any 5 and get one FREE", text(card, R.id.text_card_message));
		assertEquals("TTUUU", ticks(card));
		// The button lies outside the card, so it is looked up from the window's root view.
		assertEquals("REDEEM", text(card.getRootView(), R.id.loyalty_redeem_order));

		LoyaltyCardActivity cards = openCards("alice@example.com", "1234"); // 4 points
		card = firstCard(cards);
		// Alice's 4 points are below 5: no badge, no redemption count, four ticks and ORDER.
		assertEquals(View.GONE, card.findViewById(R.id.image_card_badge).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.text_card_redemptions).getVisibility());
		assertEquals("TTTTU", ticks(card));
		assertEquals("ORDER", text(cards, R.id.loyalty_redeem_order));
	}

	@Test
	public void qrButtonShowsTheMembersLoyaltyCode() throws Exception {
		LoyaltyCardActivity cards = openCards("bob@example.com", "4321");
		tap(cards, "QR code");
		QRCodeActivity qr = startNext(cards, QRCodeActivity.class);
		// The "qrCode" extra carries the image address the QR screen loads.
		assertTrue(qr.getIntent().getStringExtra("qrCode").endsWith("/images/loyalty_qr.png"));
		ImageView image = (ImageView) qr.findViewById(R.id.qr_code);
		// The drawable is only set after the image has loaded, so the size check waits for it.
		waitFor(() -> image.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/** Signed out, Loyalty asks for a sign-in first; a member with no points then sees no card. */
	@Test
	public void memberWithoutLoyaltySeesTheNoLoyaltyImage() throws Exception {
		// Carol is a deep copy of Alice with only the email changed, so she signs in with Alice's
		// PIN 1234.
		JsonObject carol = ws.memberByEmail("alice@example.com").deepCopy();
		carol.addProperty("Email", "carol@example.com");
		ws.members().add(carol);
		// Started with nobody signed in, the screen launches LoginActivity for a result.
		LoyaltyCardActivity cards = start(LoyaltyCardActivity.class, new Intent()).get();
		Intent login = shadowOf(cards).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		signIn("carol@example.com", "1234");
		// Handing back RESULT_OK stands in for a finished sign-in, after which the screen loads
		// Carol's cards.
		shadowOf(cards).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitFor(() -> cards.findViewById(R.id.no_loyalty_available).getVisibility() == View.VISIBLE);
		// With no card the button is hidden and the pager holds no pages.
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.loyalty_redeem_order).getVisibility());
		assertEquals(0, ((ViewPager) cards.findViewById(R.id.pager)).getChildCount());
	}

	/** REDEEM opens the group's stores, a store its loyalty products; the free one is paid in points. */
	@Test
	public void redeemedCoffeeGoesFreeIntoTheCartAndOrderingItSpendsThePoints() throws Exception {
		LoyaltyCardActivity cards = openCards("bob@example.com", "4321");
		cards.findViewById(R.id.loyalty_redeem_order).performClick();
		LoyaltyListActivity list = startNext(cards, LoyaltyListActivity.class);
		ListView stores = list.findViewById(R.id.listView1);
		waitFor(() -> stores.getAdapter() != null);
		String ids = ""; // in range and in the group: not 3 or 4
		for (int i = 0; i < stores.getAdapter().getCount(); i++) {
			ids += stores.getAdapter().getItemId(i) + " ";
		}
		// The list's item ids are the store ids in list order.
		assertEquals("1 2 5 ", ids);
		// Position 0, id 1: picks store 1.
		stores.performItemClick(null, 0, 1);

		LoyaltyProductsActivity products = startNext(list, LoyaltyProductsActivity.class);
		ListView rows = products.findViewById(R.id.list_view_products);
		assertEquals("Flat White|Cappuccino|Latte|Long Black|Iced Coffee|", names(rows));
		// Index 2 in the list above is Latte.
		View latte = rows.getAdapter().getView(2, null, rows);
		latte.findViewById(R.id.button_product_add).performClick();
		// With a free item available, adding shows a dialog to pay or redeem.
		Dialog payOrRedeem = ShadowDialog.getLatestDialog();
		payOrRedeem.findViewById(R.id.image_dialog_payment_redeem).performClick();
		// Redeeming puts the latte in at $0.00.
		assertEquals("1 item\n$0.00", text(products, R.id.cart_total));
		latte.findViewById(R.id.button_product_add).performClick(); // no free one left: paid, no dialog
		// The latest dialog is still the first one, so the second add opened none.
		assertEquals(payOrRedeem, ShadowDialog.getLatestDialog());
		assertEquals("2 items\n$3.60", text(products, R.id.cart_total));

		products.findViewById(R.id.cart_total).performClick();
		OrderActivity order = startNext(products, OrderActivity.class);
		order.findViewById(R.id.button_place_order).performClick();
		VerifyOrderActivity verify = startNext(order, VerifyOrderActivity.class);
		verify.findViewById(R.id.recommendedTime).performClick();
		PinVerificationActivity pin = startNext(verify, PinVerificationActivity.class);
		// Bob's PIN 4321 pressed in order.
		for (int key : new int[] { R.id.button_pin_entry_4, R.id.button_pin_entry_3, R.id.button_pin_entry_2,
				R.id.button_pin_entry_1 }) {
			pin.findViewById(key).performClick();
		}
		FinalOrder sent = startNext(pin, FinalOrder.class);
		// FinalOrder starts its next screen only after the order call is done, so the order is
		// recorded once this wait ends.
		waitFor(() -> shadowOf(sent).peekNextStartedActivity() != null);
		assertEquals(1, ws.orders().size());

		View card = firstCard(openCards("bob@example.com", "4321")); // 7 - 5 for the free one + 1
		// 7 - 5 + 1 = 3 of 5 ticks: below a free item, so no badge and ORDER.
		assertEquals("TTTUU", ticks(card));
		assertEquals(View.GONE, card.findViewById(R.id.image_card_badge).getVisibility());
		assertEquals("ORDER", text(card.getRootView(), R.id.loyalty_redeem_order));
	}

	/** A second group, bakery, where Alice has a free banana bread: its card's REDEEM offers it, by a store or the only one. */
	@Test
	public void theSecondCardRedeemsItsOwnGroup() throws Exception {
		// The bakery group is a copy of the first group with Id 2.
		JsonObject bakery = ws.data("loyalty").getAsJsonObject().getAsJsonArray("Groups").get(0).getAsJsonObject().deepCopy();
		bakery.addProperty("Id", 2);
		ws.data("loyalty").getAsJsonObject().getAsJsonArray("Groups").add(bakery);
		// Alice gets exactly 5 points in group 2, enough for one free item.
		ws.data("loyaltyStartingPoints").getAsJsonObject().getAsJsonObject("alice@example.com").addProperty("2", 5);
		// The second product of the second category joins group 2; it is the Banana Bread listed
		// below.
		ws.data("menus").getAsJsonObject().getAsJsonObject("standard").getAsJsonArray("Categories").get(1).getAsJsonObject()
				.getAsJsonArray("Products").get(1).getAsJsonObject().addProperty("LoyaltyGroupId", 2);
		LoyaltyCardActivity cards = openCards("alice@example.com", "1234");
		((ViewPager) cards.findViewById(R.id.pager)).setCurrentItem(1, false);
		// Page 1 is the bakery card; with smooth scrolling off the switch is immediate and its 5
		// points show REDEEM.
		assertEquals("REDEEM", text(cards, R.id.loyalty_redeem_order));

		cards.findViewById(R.id.loyalty_redeem_order).performClick();
		LoyaltyListActivity list = startNext(cards, LoyaltyListActivity.class);
		ListView stores = list.findViewById(R.id.listView1);
		waitFor(() -> stores.getAdapter() != null);
		stores.performItemClick(null, 0, 1);
		ListView rows = startNext(list, LoyaltyProductsActivity.class).findViewById(R.id.list_view_products);
		assertEquals("Banana Bread|", names(rows));
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.button_product_add).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // pay or redeem

		// With only the first store cached, REDEEM skips the store list and opens the products
		// directly.
		noq().setStores(new ArrayList<AppStore>(noq().getStores().subList(0, 1)));
		cards.findViewById(R.id.loyalty_redeem_order).performClick();
		assertEquals("Banana Bread|", names(startNext(cards, LoyaltyProductsActivity.class).findViewById(R.id.list_view_products)));
	}

	/** With one store near, the card and REDEEM go straight to its products, which still offer the free coffee. */
	@Test
	public void withOneStoreTheCardAndRedeemOfferTheFreeItem() throws Exception {
		// One pass taps the card itself, the other the REDEEM button.
		for (boolean card : new boolean[] { true, false }) {
			LoyaltyCardActivity cards = openCards("bob@example.com", "4321");
			// The store list is cut to one after the card screen has opened.
			noq().setStores(new ArrayList<AppStore>(noq().getStores().subList(0, 1)));
			(card ? firstCard(cards) : cards.findViewById(R.id.loyalty_redeem_order)).performClick();
			ListView rows = startNext(cards, LoyaltyProductsActivity.class).findViewById(R.id.list_view_products);
			// Called only for its wait until the products have arrived.
			names(rows);
			rows.getAdapter().getView(0, null, rows).findViewById(R.id.button_product_add).performClick();
			Dialog payOrRedeem = ShadowDialog.getLatestDialog();
			assertTrue(payOrRedeem.isShowing() && payOrRedeem.findViewById(R.id.image_dialog_payment_redeem) != null);
			// Dismissed so the next pass starts with no dialog showing.
			payOrRedeem.dismiss();
		}
	}
}
