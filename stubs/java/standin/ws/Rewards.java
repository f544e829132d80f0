/*
 * Part of the stand-in web service (see StandInWebService): the coupons of a store, in-store
 * redemption (a reservation, then the staff's verification) and coupons used in orders.
 * The data part "coupons" gives dates as days from today (StartInDays, EndInDays and, for a coupon
 * already used, LastUsageInDays), so a coupon stays current or expired whenever it is served:
 * it starts at the start of its first day and ends at the end of its last one. "Redeemed" and
 * LastUsage add the redemptions verified here and the items of placed orders that carry the
 * coupon's id.
 */
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Rewards {

	/** LastUsage of a coupon never used: .NET's DateTime.MinValue, as the app compares it. */
	static final String NEVER_USED = "/Date(-62135596800000)/";

	static void register(final StandInWebService ws) {
		// reservation code -> coupon id, held from the first tap until verified or given back
		final Map<String, Integer> reservations = new HashMap<String, Integer>();
		// verified in-store redemptions: {coupon id, when}
		final List<long[]> redemptions = new ArrayList<long[]>();

		ws.register("GetCouponsForStore", p -> {
			int storeId = p.integer("storeId", 0);
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement e : ws.data("coupons").getAsJsonArray()) {
				if (e.getAsJsonObject().get("StoreID").getAsInt() == storeId) {
					found.add(served(ws, e.getAsJsonObject(), redemptions));
				}
			}
			found.sort(Comparator.comparingInt(c -> c.get("SortOrder").getAsInt()));
			JsonArray result = new JsonArray();
			for (JsonObject coupon : found) {
				coupon.addProperty("RowNumber", result.size() + 1);
				result.add(coupon);
			}
			return result;
		});

		ws.register("ProcessRedeemCoupon", p -> {
			ws.signedInMember(p);
			String code = p.text("reservationcode");
			if (code != null && !code.isEmpty()) {
				reservations.remove(code);
				return code;
			}
			int couponId = p.integer("couponID", 0);
			if (coupon(ws, couponId) == null) {
				return null;
			}
			code = UUID.randomUUID().toString();
			reservations.put(code, couponId);
			return code;
		});

		ws.register("VerifyRedeemCoupon", p -> {
			Integer couponId = reservations.remove(p.text("reservationCode"));
			if (couponId == null) {
				return false;
			}
			redemptions.add(new long[] { couponId, System.currentTimeMillis() });
			return true;
		});
	}

	/** The coupon with this id in the data, or null. */
	static JsonObject coupon(StandInWebService ws, int couponId) {
		for (JsonElement e : ws.data("coupons").getAsJsonArray()) {
			if (e.getAsJsonObject().get("Id").getAsInt() == couponId) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The coupon as the app gets it: dates from today, its uses counted, a discount's product. */
	static JsonObject served(StandInWebService ws, JsonObject data, List<long[]> redemptions) {
		JsonObject coupon = data.deepCopy();
		coupon.remove("StartInDays");
		coupon.remove("EndInDays");
		coupon.remove("LastUsageInDays");
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		coupon.addProperty("StartDate", StandInWebService.jsonDate(today.plusDays(data.get("StartInDays").getAsInt())
				.atStartOfDay(zone).toInstant().toEpochMilli()));
		coupon.addProperty("EndDate", StandInWebService.jsonDate(today.plusDays(data.get("EndInDays").getAsInt())
				.atTime(LocalTime.MAX).atZone(zone).toInstant().toEpochMilli()));

		int id = data.get("Id").getAsInt();
		int redeemed = data.get("Redeemed").getAsInt();
		long lastUsage = data.has("LastUsageInDays")
				? System.currentTimeMillis() + data.get("LastUsageInDays").getAsLong() * 24 * 60 * 60 * 1000
				: Long.MIN_VALUE;
		for (long[] redemption : redemptions) {
			if (redemption[0] == id) {
				redeemed++;
				lastUsage = Math.max(lastUsage, redemption[1]);
			}
		}
		for (JsonObject order : ws.orders()) {
			if (!order.has("Items") || !order.get("Items").isJsonArray()) {
				continue;
			}
			for (JsonElement item : order.getAsJsonArray("Items")) {
				JsonObject it = item.getAsJsonObject();
				if (it.has("CouponID") && it.get("CouponID").getAsInt() == id) {
					redeemed += it.has("ItemQty") ? it.get("ItemQty").getAsInt() : 1;
					lastUsage = Math.max(lastUsage, millis(order.get("DateOrdered")));
				}
			}
		}
		coupon.addProperty("Redeemed", redeemed);
		coupon.addProperty("LastUsage", lastUsage == Long.MIN_VALUE ? NEVER_USED : StandInWebService.jsonDate(lastUsage));

		JsonObject product = null;
		int productId = data.get("ProductID").getAsInt();
		JsonObject store = ws.store(data.get("StoreID").getAsInt());
		if (productId != 0 && store != null) {
			for (JsonElement category : Stores.menu(ws, store).getAsJsonArray("Categories")) {
				for (JsonElement e : category.getAsJsonObject().getAsJsonArray("Products")) {
					if (e.getAsJsonObject().get("Id").getAsInt() == productId) {
						product = e.getAsJsonObject().deepCopy();
					}
				}
			}
		}
		coupon.add("Product", product);
		coupon.addProperty("ProductName", product == null ? null : product.get("Name").getAsString());
		return coupon;
	}

	/** The millis of a "/Date(ms)/" value; the order's time is now when it has no such date. */
	private static long millis(JsonElement date) {
		if (date != null && date.isJsonPrimitive() && date.getAsString().startsWith("/Date(")) {
			String text = date.getAsString();
			return Long.parseLong(text.substring(6, text.indexOf(')')));
		}
		return System.currentTimeMillis();
	}
}
