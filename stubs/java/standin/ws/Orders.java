/*
 * Part of the stand-in web service (see StandInWebService): placing orders, reading them back,
 * the member's answers to the store, and the store's side (SetOrderStatus), which no app screen
 * calls: tests and tries call it in the store's place.
 */
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

class Orders {

	/** Statuses of finished orders: these are past orders, all others are current. */
	static final List<String> FINISHED = Arrays.asList("Completed", "Cancelled", "Declined");

	/** Keys of a stored order that only the stand-in reads. */
	private static final String[] INTERNAL = { "MemberEmail", "Deleted", "ProposedDateDue" };

	static void register(final StandInWebService ws) {
		ws.register("RequestOrder", p -> {
			JsonObject member = ws.signedInMember(p);
			JsonObject order = p.json("order").getAsJsonObject().deepCopy();
			synchronized (ws) {
				int id = 1000;
				for (JsonObject stored : ws.orders()) {
					id = Math.max(id, stored.get("Id").getAsInt());
				}
				order.addProperty("Id", id + 1);
				order.addProperty("Status", "Ordered");
				order.addProperty("StatusDescription", "Waiting for the store to accept the order");
				order.addProperty("DateOrdered", StandInWebService.jsonDate(orderDate(order, "DateOrdered",
						System.currentTimeMillis())));
				order.addProperty("DateDue", StandInWebService.jsonDate(orderDate(order, "DateDue",
						System.currentTimeMillis())));
				order.addProperty("MemberEmail", member.get("Email").getAsString());
				order.addProperty("Deleted", false);
				ws.orders().add(order);
			}
			return publicOrder(order);
		});
		ws.register("GetOrder", p -> publicOrder(memberOrder(ws, p)));
		ws.register("GetCurrentOrdersForFranchise", p -> memberOrders(ws, p, false));
		ws.register("GetPastOrdersForFranchise", p -> memberOrders(ws, p, true));
		ws.register("AcceptOrderAltTime", p -> {
			JsonObject order = memberOrder(ws, p);
			if (!"DeclinedAltTime".equals(order.get("Status").getAsString())) {
				throw new StandInWebService.Refused("The store proposed no other time for this order");
			}
			order.add("DateDue", order.remove("ProposedDateDue"));
			order.addProperty("Status", "Accepted");
			order.addProperty("StatusDescription", "Accepted for the time the store proposed");
			return publicOrder(order);
		});
		ws.register("CancelOrder", p -> {
			JsonObject order = memberOrder(ws, p);
			if (FINISHED.contains(order.get("Status").getAsString())) {
				throw new StandInWebService.Refused("The order is already finished");
			}
			order.remove("ProposedDateDue");
			order.addProperty("Status", "Cancelled");
			order.addProperty("StatusDescription", "Cancelled by the customer");
			return publicOrder(order);
		});
		ws.register("DeletePastOrder", p -> {
			JsonObject order = memberOrder(ws, p);
			if (!FINISHED.contains(order.get("Status").getAsString()) || order.get("Deleted").getAsBoolean()) {
				return false;
			}
			order.addProperty("Deleted", true);
			return true;
		});
		// The store's side: orderId, status, statusDescription and, for "DeclinedAltTime",
		// proposedTime (milliseconds since the epoch) that the member may accept.
		ws.register("SetOrderStatus", p -> {
			JsonObject order = orderById(ws, p.text("orderId"));
			if (order == null) {
				throw new StandInWebService.Refused("No such order");
			}
			String status = p.text("status");
			if ("DeclinedAltTime".equals(status)) {
				String proposed = p.text("proposedTime");
				if (proposed == null) {
					throw new StandInWebService.Refused("DeclinedAltTime needs a proposedTime");
				}
				order.addProperty("ProposedDateDue", StandInWebService.jsonDate(Long.parseLong(proposed)));
			}
			order.addProperty("Status", status);
			order.addProperty("StatusDescription", p.text("statusDescription"));
			return publicOrder(order);
		});
	}

	/** The order as the app gets it: without the stand-in's own keys. */
	static JsonObject publicOrder(JsonObject order) {
		JsonObject shown = order.deepCopy();
		shown.addProperty("IsDeleted", order.get("Deleted").getAsBoolean());
		for (String key : INTERNAL) {
			shown.remove(key);
		}
		return shown;
	}

	/** The stored order with this id (compared as text), or null. */
	static JsonObject orderById(StandInWebService ws, String orderId) {
		synchronized (ws) {
			for (JsonObject order : ws.orders()) {
				if (order.get("Id").getAsString().equals(orderId)) {
					return order;
				}
			}
		}
		return null;
	}

	/** The signed-in member's order named by "orderId"; refused when there is none. */
	private static JsonObject memberOrder(StandInWebService ws, StandInWebService.Params p) {
		JsonObject member = ws.signedInMember(p);
		JsonObject order = orderById(ws, p.text("orderId"));
		if (order == null || !order.get("MemberEmail").getAsString().equalsIgnoreCase(member.get("Email").getAsString())) {
			throw new StandInWebService.Refused("No such order");
		}
		return order;
	}

	/** The member's orders at the franchise's stores that are not deleted: past or current ones. */
	private static JsonArray memberOrders(StandInWebService ws, StandInWebService.Params p, boolean past) {
		JsonObject member = ws.signedInMember(p);
		int franchiseId = p.integer("franchiseId", 0);
		JsonArray result = new JsonArray();
		synchronized (ws) {
			for (JsonObject order : ws.orders()) {
				JsonObject store = ws.store(order.get("StoreId").getAsInt());
				if (order.get("MemberEmail").getAsString().equalsIgnoreCase(member.get("Email").getAsString())
						&& store != null && store.get("FranchiseId").getAsInt() == franchiseId
						&& !order.get("Deleted").getAsBoolean()
						&& FINISHED.contains(order.get("Status").getAsString()) == past) {
					result.add(publicOrder(order));
				}
			}
		}
		return result;
	}

	/** The order's date in RequestOrder's form "yyyy-MM-dd'T'HH:mm:ssZ" as milliseconds. */
	private static long orderDate(JsonObject order, String key, long otherwise) throws ParseException {
		JsonElement date = order.get(key);
		if (date == null || date.isJsonNull()) {
			return otherwise;
		}
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date.getAsString()).getTime();
	}
}
