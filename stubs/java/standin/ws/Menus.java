/*
 * Part of the stand-in web service (see StandInWebService): a store, its menu's categories and
 * products, and its specials.
 */
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Menus {

	static void register(final StandInWebService ws) {
		ws.register("GetStore", p -> Stores.publicStore(ws, store(ws, p)));

		ws.register("GetStoreProductCategories", p -> {
			JsonArray result = new JsonArray();
			for (JsonElement e : Stores.menu(ws, store(ws, p)).getAsJsonArray("Categories")) {
				JsonObject category = e.getAsJsonObject();
				JsonObject shown = new JsonObject();
				shown.add("Title", category.get("Title"));
				shown.addProperty("TotalProducts", category.getAsJsonArray("Products").size());
				shown.add("ImageUrl", category.get("ImageUrl"));
				result.add(shown);
			}
			return result;
		});

		// A null category means every product of the menu; the page starts at startIndex.
		ws.register("GetStoreProducts", p -> {
			JsonObject store = store(ws, p);
			String category = p.text("category");
			JsonArray all = new JsonArray();
			for (JsonElement e : Stores.menu(ws, store).getAsJsonArray("Categories")) {
				if (category == null || e.getAsJsonObject().get("Title").getAsString().equals(category)) {
					for (JsonElement product : e.getAsJsonObject().getAsJsonArray("Products")) {
						all.add(product(store, product));
					}
				}
			}
			int start = Math.max(0, p.integer("startIndex", 0));
			int max = p.integer("maxCount", all.size());
			JsonArray page = new JsonArray();
			for (int i = start; i < all.size() && page.size() < max; i++) {
				page.add(all.get(i));
			}
			return page;
		});

		ws.register("GetRecommendedProducts", p -> {
			JsonObject store = store(ws, p);
			JsonObject menu = Stores.menu(ws, store);
			JsonArray result = new JsonArray();
			for (JsonElement id : menu.getAsJsonArray("Specials")) {
				for (JsonElement e : menu.getAsJsonArray("Categories")) {
					for (JsonElement product : e.getAsJsonObject().getAsJsonArray("Products")) {
						if (product.getAsJsonObject().get("Id").getAsInt() == id.getAsInt()) {
							result.add(product(store, product));
						}
					}
				}
			}
			return result;
		});
	}

	/** The store named by "storeId"; refused when there is none. */
	private static JsonObject store(StandInWebService ws, StandInWebService.Params p) {
		JsonObject store = ws.store(p.integer("storeId", -1));
		if (store == null) {
			throw new StandInWebService.Refused("No store " + p.text("storeId"));
		}
		return store;
	}

	/** A menu product as the store sells it: a copy carrying the store's id. */
	private static JsonObject product(JsonObject store, JsonElement product) {
		JsonObject shown = product.getAsJsonObject().deepCopy();
		shown.add("StoreId", store.get("Id"));
		return shown;
	}
}
