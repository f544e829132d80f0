/*
 * Part of the stand-in web service (see StandInWebService): the franchise's loyalty groups, a
 * member's points on them and the stores that take part in a group.
 */
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Loyalty {

	static void register(final StandInWebService ws) {
		// The franchise's loyalty with the groups the member has points on or has ordered from;
		// an empty array for a member with none.
		ws.register("GetMemberLoyaltyForFranchise", p -> {
			JsonObject member = ws.signedInMember(p);
			JsonObject loyalty = ws.data("loyalty").getAsJsonObject();
			JsonArray result = new JsonArray();
			if (loyalty.get("FranchiseId").getAsInt() != p.integer("franchiseId", 0)) {
				return result;
			}
			JsonArray groups = new JsonArray();
			for (JsonElement e : loyalty.getAsJsonArray("Groups")) {
				JsonObject group = e.getAsJsonObject();
				Integer points = points(ws, member, group);
				if (points != null) {
					JsonObject shown = group.deepCopy();
					shown.remove("Stores");
					shown.add("UserGuid", member.get("UserGuid"));
					shown.addProperty("PointsAvailableToRedeem", points);
					groups.add(shown);
				}
			}
			if (groups.size() > 0) {
				JsonObject shown = loyalty.deepCopy();
				shown.add("Groups", groups);
				result.add(shown);
			}
			return result;
		});

		// The franchise's stores in range whose ids the group lists.
		ws.register("GetFranchiseStoresForLoyaltyGroup", p -> {
			JsonObject group = group(ws, p.integer("loyaltyId", 0));
			JsonArray result = new JsonArray();
			if (group == null) {
				return result;
			}
			for (JsonElement store : Stores.inRange(ws, p.integer("franchiseId", 0), p.json("range").getAsJsonObject())) {
				if (group.getAsJsonArray("Stores").contains(store.getAsJsonObject().get("Id"))) {
					result.add(store);
				}
			}
			return result;
		});
	}

	/**
	 * The member's points on the group: the starting points the data gives the member, plus
	 * PointsEarnedPerItemPurchased for each paid item of the group in the member's orders, less
	 * PointsRequiredToRedeem for each item redeemed free; cancelled and declined orders count for
	 * nothing. Null when the member has neither.
	 */
	static Integer points(StandInWebService ws, JsonObject member, JsonObject group) {
		String email = member.get("Email").getAsString().toLowerCase();
		JsonObject start = ws.data("loyaltyStartingPoints").getAsJsonObject().getAsJsonObject(email);
		String groupId = group.get("Id").getAsString();
		Integer points = start != null && start.has(groupId) ? start.get(groupId).getAsInt() : null;
		for (JsonObject order : ws.orders()) {
			String status = order.get("Status").getAsString();
			if (!order.get("MemberEmail").getAsString().equalsIgnoreCase(email) || !order.has("Items")
					|| !order.get("Items").isJsonArray() || status.equals("Cancelled") || status.equals("Declined")) {
				continue;
			}
			JsonObject store = ws.store(order.get("StoreId").getAsInt());
			for (JsonElement e : order.getAsJsonArray("Items")) {
				JsonObject item = e.getAsJsonObject();
				if (store == null || loyaltyGroupId(ws, store, item.get("Id").getAsInt()) != group.get("Id").getAsInt()) {
					continue;
				}
				int quantity = item.has("ItemQty") ? item.get("ItemQty").getAsInt() : 1;
				points = points == null ? 0 : points;
				if (item.has("RedeemLoyalty") && item.get("RedeemLoyalty").getAsBoolean()) {
					points -= group.get("PointsRequiredToRedeem").getAsInt() * quantity;
				} else {
					points += group.get("PointsEarnedPerItemPurchased").getAsInt() * quantity;
				}
			}
		}
		return points;
	}

	/** The LoyaltyGroupId of the product in the store's menu; 0 for none. */
	private static int loyaltyGroupId(StandInWebService ws, JsonObject store, int productId) {
		for (JsonElement category : Stores.menu(ws, store).getAsJsonArray("Categories")) {
			for (JsonElement product : category.getAsJsonObject().getAsJsonArray("Products")) {
				JsonObject found = product.getAsJsonObject();
				if (found.get("Id").getAsInt() == productId) {
					return found.has("LoyaltyGroupId") ? found.get("LoyaltyGroupId").getAsInt() : 0;
				}
			}
		}
		return 0;
	}

	private static JsonObject group(StandInWebService ws, int groupId) {
		for (JsonElement group : ws.data("loyalty").getAsJsonObject().getAsJsonArray("Groups")) {
			if (group.getAsJsonObject().get("Id").getAsInt() == groupId) {
				return group.getAsJsonObject();
			}
		}
		return null;
	}
}
