/*
 * Builds an order from the cart of the store named in the launching intent, posts it as JSON, and
 * on a successful reply hands the confirmed order to the application object and opens its detail
 * screen. onCreate fills an AppOrder with the customer, totals, due and ordered times, optional
 * delivery details and one item per cart entry. It wraps the order with the member's email and PIN
 * and starts the RequestOrder post. The reply comes back in onBackgroundTaskCompleted, which
 * either calls showOrder or reports a failure and leaves the screen. The cart is removed only
 * after the server returns an order.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonPostTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppOrderItem;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FinalOrder extends NoQMenu {
	private NoQ noq;
	private final String TAG = "Final";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uUID = getIntent().getStringExtra("uUID");
		// A missing OrderDate extra gives 0, the epoch instant, as the due date.
		Date orderDueDate = new Date(getIntent().getLongExtra("OrderDate", 0));
		int storeId = getIntent().getIntExtra("storeId", 0);
		boolean delivery = getIntent().getBooleanExtra("delivery", false);
		
		AppOrder order = new AppOrder();
		noq = (NoQ) getApplicationContext();
		ArrayList<AppProduct> cart = noq.getCart(storeId);
		AppStore currentStore = noq.getStoreById(storeId);
		// When the id is not among the known stores, the temporary store is used, and the delivery
		// charge below is read from whichever store was chosen.
		if (currentStore == null)
			currentStore = noq.getTempStore();
		
		AppMember user = noq.getAuthenticateUserResponse().getMember();
		order.setStoreId(storeId);

		// for the request id we are using the UUID generated on the client
		// when the user make the order
		order.setRequestId(uUID);
		order.setCustomerName(user.getName());
		float total = (float) noq.getCartTotal(storeId);
		// With delivery, the store's delivery charge is added to the cart total before GST is
		// derived from it.
		if (delivery)
			total+=currentStore.getDeliveryCharge();
		order.setAmount(total);
		// GST is taken as one eleventh of the GST-inclusive total, so a total of 22.0 gives 2.0.
		order.setGstAmount(total / 11);

		// 'dd' pads the day of month, so the 5th formats as "2024-03-05T..."; Z appends an
		// offset like +1000.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		order.setDateDue(dateFormat.format(orderDueDate));
		order.setDateOrdered(dateFormat.format(Calendar.getInstance().getTime()));

		if (delivery) {
			order.setIsDelivery(delivery);
			order.setDeliveryCharge(currentStore.getDeliveryCharge());
			String deliveryCompleteAddress = getIntent().getStringExtra("deliveryAddress");
			// The address must hold five comma-separated parts in order: street address, suburb,
			// state, postcode and contact phone, each trimmed. Fewer parts throw
			// ArrayIndexOutOfBoundsException at the first missing index, and extra parts are
			// ignored.
			String deliveryAddressSeparated[] = deliveryCompleteAddress.split(",");
			boolean deliverySaveAddress = getIntent().getBooleanExtra("saveAddress", false);
			order.setDeliverySaveAddress(deliverySaveAddress);
			order.setDeliveryAddress(deliveryAddressSeparated[0].trim());
			order.setDeliverySuburb(deliveryAddressSeparated[1].trim());
			order.setDeliveryState(deliveryAddressSeparated[2].trim());
			order.setDeliveryPostcode(deliveryAddressSeparated[3].trim());
			order.setContactPhone(deliveryAddressSeparated[4].trim());
		}

		// An empty cart leaves the order with no items and no coupon flag.
		if (cart.size() > 0) {
			AppOrderItem[] items = new AppOrderItem[cart.size()];

			int couponID = 0;
			// A coupon id, when present, is applied to every item, and 0 stands for no coupon.
			if (getIntent().getExtras().containsKey("couponId")) {
				couponID = getIntent().getIntExtra("couponId", 0);
			}

			for (int i = 0; i < cart.size(); i++) {
				items[i] = new AppOrderItem();
				items[i].setId(cart.get(i).getId());
				items[i].setItemName(cart.get(i).getName());
				items[i].setItemIsDefault(i);
				// Each cart entry counts as one unit, so the same product ordered twice yields two
				// items.
				items[i].setItemQty(1);
				items[i].setCouponID(couponID);
				items[i].setRedeemLoyalty(cart.get(i).isMakeItFree());
				items[i].setDiscountPercent((int) cart.get(i)
						.getDiscountLevel());

				// Both the size and the price come from the product's default size as chosen by
				// Util.getDefaultSize.
				AppSize defaultSize = Util.getDefaultSize(cart.get(i).getSizes());
				items[i].setItemSize(defaultSize);

				// An item redeemed through loyalty is sent at price 0 but keeps its size.
				if (cart.get(i).isMakeItFree()) {
					items[i].setItemPrice(0);
				} else {
					items[i].setItemPrice(defaultSize.getPrice());
				}

				List<AppOptionalExtra> optionalExtrasList = new ArrayList<AppOptionalExtra>();
				AppOptionalExtra productExtraArray[] = cart.get(i)
						.getOptionalExtras();
				// Only extras marked selected are sent, and when none are, an empty array is sent.
				for (AppOptionalExtra extra : productExtraArray) {
					if (extra.isSelected()) {
						optionalExtrasList.add(extra);
					}
				}
				items[i].setOptionalExtras(optionalExtrasList
						.toArray(new AppOptionalExtra[0]));

				List<AppRemovableIngredient> optionalRemovablesList = new ArrayList<AppRemovableIngredient>();
				AppRemovableIngredient productRemovableArray[] = cart.get(i)
						.getRemovableIngredients();
				// Only ingredients marked removed are sent, and an empty array is sent when none
				// are.
				for (AppRemovableIngredient ingredient : productRemovableArray) {
					if (ingredient.isRemoved()) {
						optionalRemovablesList.add(ingredient);
					}
				}
				items[i].setRemovableIngredients(optionalRemovablesList
						.toArray(new AppRemovableIngredient[0]));

				items[i].setOrderNotes(cart.get(i).getOrderNotes());
			}

			order.setItems(items);

			// The order is flagged as discounted only when a positive coupon id was passed.
			if (couponID > 0) {
				order.setHasDiscountCoupon(true);
			}
		}

		JsonElement orderJsonElement = new Gson().toJsonTree(order);
		// The request wraps the serialised order, giving {"email": ..., "userPin": ...,
		// "saveToken": false, "order": {...}}.
		JsonObject completeOrder = new JsonObject();
		completeOrder.addProperty("email", noq.getAuthenticateUserResponse()
				.getMember().getEmail());
		completeOrder.addProperty("userPin", noq
				.getAuthenticateUserResponse().getMember().getPin());
		completeOrder.addProperty("saveToken", false);

		completeOrder.add("order", orderJsonElement);
		String finalOrder = completeOrder.toString();
		// The reply is handled asynchronously in onBackgroundTaskCompleted.
		new AsyncJsonPostTask(this).execute("RequestOrder", finalOrder,
				AppOrder.class);
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object response) {
		JsonParser parser = new JsonParser();
		// The reply is a JSON string with its result under the key "d", and a JSON null there
		// means no order came back.
		JsonObject jsonObject = (JsonObject) parser.parse((String) response);

		if (!jsonObject.get("d").isJsonNull()) {
			AppOrder order = new Gson().fromJson(jsonObject.get("d"),
					AppOrder.class);
			showOrder(order);
		} else {
			Toast.makeText(
					FinalOrder.this,
					"Something went wrong... "
							+ "please confirm if order went through before trying again",
					Toast.LENGTH_LONG).show();
			// Leaving here returns to the previous screen without clearing the cart.
			onBackPressed();
		}
	}

	protected void showOrder(AppOrder order) {
		// Records the confirmed order before the cart is cleared, polls its status, then opens it by id.
		noq.addCurrentOrder(order.getId(), order);
		noq.removeCart(order.getStoreId());
		noq.setPoller(this);
		// The detail screen is given only the order id, since the order itself was stored on the
		// application object just above.
		Intent intent = new Intent(this, ShowOrderActivity.class);
		intent.putExtra("orderId", order.getId());
		startActivity(intent);
	}
}
