/*
 * Part of the stand-in web service (see StandInWebService): the stores of the data file, their
 * types, menus and specials.
 */
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Stores {

	static void register(final StandInWebService ws) {
		ws.register("GetFranchiseStores", p -> {
			JsonObject range = p.json("range").getAsJsonObject();
			return inRange(ws, p.integer("franchiseId", 0), range);
		});
		ws.register("GetStoreTypes", p -> {
			JsonObject range = p.json("range").getAsJsonObject();
			return typesInRange(ws, range, p.integer("startIndex", 0), p.integer("maxCount", 10));
		});
	}

	/** The types (Title, ImageUrl) of the stores within range, in the data's order; one page of them. */
	static JsonArray typesInRange(StandInWebService ws, JsonObject range, int startIndex, int maxCount) {
		Set<String> found = new HashSet<String>();
		for (JsonElement e : ws.data("stores").getAsJsonArray()) {
			JsonObject store = e.getAsJsonObject();
			if (distance(range, store) <= range.get("Distance").getAsDouble()) {
				found.add(store.get("StoreType").getAsString());
			}
		}
		JsonArray result = new JsonArray();
		int index = 0;
		for (JsonElement type : ws.data("storeTypes").getAsJsonArray()) {
			if (found.contains(type.getAsJsonObject().get("Title").getAsString())) {
				if (index >= startIndex && result.size() < maxCount) {
					result.add(type.deepCopy());
				}
				index++;
			}
		}
		return result;
	}

	/** The franchise's stores within range.Distance km of range's point, nearest first, as the data lists them:
	 * store 3 stands there twice on purpose, and the app drops the repeat. */
	static JsonArray inRange(StandInWebService ws, int franchiseId, JsonObject range) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : ws.data("stores").getAsJsonArray()) {
			JsonObject store = e.getAsJsonObject();
			double distance = distance(range, store);
			if (store.get("FranchiseId").getAsInt() == franchiseId && distance <= range.get("Distance").getAsDouble()) {
				JsonObject shown = publicStore(ws, store);
				shown.addProperty("Distance", distance);
				found.add(shown);
			}
		}
		found.sort(Comparator.comparingDouble(s -> s.get("Distance").getAsDouble()));
		JsonArray result = new JsonArray();
		found.forEach(result::add);
		return result;
	}

	/** Kilometres from range's point to the store. */
	static double distance(JsonObject range, JsonObject store) {
		return StandInWebService.distanceKm(range.get("Latitude").getAsDouble(), range.get("Longitude").getAsDouble(),
				store.get("Latitude").getAsDouble(), store.get("Longitude").getAsDouble());
	}

	/** The store as the app gets it: its fields without the menu, with its product count. */
	static JsonObject publicStore(StandInWebService ws, JsonObject store) {
		JsonObject shown = store.deepCopy();
		shown.remove("Menu");
		int products = 0;
		for (JsonElement category : menu(ws, store).getAsJsonArray("Categories")) {
			products += category.getAsJsonObject().getAsJsonArray("Products").size();
		}
		shown.addProperty("TotalActiveProducts", products);
		return shown;
	}

	/** The menu the store names in the data: its Categories (each with Products) and Specials. */
	static JsonObject menu(StandInWebService ws, JsonObject store) {
		return ws.data("menus").getAsJsonObject().getAsJsonObject(store.get("Menu").getAsString());
	}
}
