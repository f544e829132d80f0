/*
 * Stand-in for the franchise's JSON web service, which no machine here can reach. Written for this
 * project from the app's callers: a small server on the JDK's com.sun.net.httpserver with Gson.
 * It serves "GET {base}/{Method}?name=value&..." and "POST {base}/RequestOrder", answering
 * {"d": result}, from its own data files (stubs/resources/standin/*.json, read from the classpath,
 * or from the folder named by the system property "standin.data") and keeps members and orders in
 * memory. Images named in the data are served as plain placeholder PNGs under {root}/images/.
 * The methods live in the classes beside this one, each registering its own.
 */
package standin.ws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInWebService {

	/** One web service method: takes the request's parameters, returns the reply's "d". */
	public interface Method {
		Object call(Params params) throws Exception;
	}

	/** The request's parameters, looked up without regard to case. */
	public static class Params {
		private final Map<String, String> raw = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		/** The value parsed as JSON where it parses, else its raw text; null when absent. */
		public JsonElement json(String name) {
			String value = raw.get(name);
			if (value == null) {
				return null;
			}
			try {
				return JsonParser.parseString(value);
			} catch (RuntimeException e) {
				return new JsonPrimitive(value);
			}
		}

		/** The value as text (a JSON string unquoted); null when absent or JSON null. */
		public String text(String name) {
			JsonElement e = json(name);
			if (e == null || e.isJsonNull()) {
				return null;
			}
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		public int integer(String name, int otherwise) {
			String text = text(name);
			try {
				return text == null || text.isEmpty() ? otherwise : (int) Double.parseDouble(text);
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		public void put(String name, String value) {
			raw.put(name, value);
		}
	}

	/** Thrown by a method for a refused request: answered with status 500 and the message. */
	public static class Refused extends RuntimeException {
		public Refused(String message) {
			super(message);
		}
	}

	public static final Gson GSON = new GsonBuilder().serializeNulls().create();
	private static final String BASE_PATH = "/WebServices/iPhoneService.asmx";

	private final Map<String, Method> methods = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, JsonElement> data = new TreeMap<String, JsonElement>();
	private final List<JsonObject> members = new ArrayList<JsonObject>();
	private final List<JsonObject> orders = new ArrayList<JsonObject>();
	private HttpServer server;
	private String root;

	/** Starts the stand-in on 127.0.0.1 at the port (0 takes a free one). */
	public static StandInWebService start(int port) throws IOException {
		StandInWebService service = new StandInWebService();
		service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		service.root = "http://127.0.0.1:" + service.server.getAddress().getPort();
		service.load();
		service.server.createContext("/", service::handle);
		service.server.setExecutor(Executors.newCachedThreadPool());
		service.server.start();
		return service;
	}

	public static void main(String[] args) throws IOException {
		StandInWebService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in web service at " + service.getUrl());
	}

	/** The base URL that AppConfig.getWS_URL() should give: pass it as the system property ws.url. */
	public String getUrl() {
		return root + BASE_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	public void register(String name, Method method) {
		methods.put(name, method);
	}

	/** A top-level part of the data files, e.g. "stores"; each file is a JSON object of parts. */
	public JsonElement data(String part) {
		return data.get(part);
	}

	public synchronized List<JsonObject> members() {
		return members;
	}

	public synchronized List<JsonObject> orders() {
		return orders;
	}

	/** Calls a method in-process, as a request would, e.g. for the store's side of an order. */
	public Object call(String method, String... namesAndValues) throws Exception {
		Params params = new Params();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return methods.get(method).call(params);
	}

	/** The member with this email, or null. */
	public synchronized JsonObject memberByEmail(String email) {
		for (JsonObject member : members) {
			if (member.get("Email").getAsString().equalsIgnoreCase(email)) {
				return member;
			}
		}
		return null;
	}

	/** The member named by the "email" parameter whose PIN is "userPin"; refused otherwise. */
	public JsonObject signedInMember(Params params) {
		JsonObject member = memberByEmail(params.text("email"));
		if (member == null || !member.get("userPin").getAsString().equals(params.text("userPin"))) {
			throw new Refused("Invalid email or PIN");
		}
		return member;
	}

	/** The store with this id in the data, or null. */
	public JsonObject store(int storeId) {
		for (JsonElement store : data("stores").getAsJsonArray()) {
			if (store.getAsJsonObject().get("Id").getAsInt() == storeId) {
				return store.getAsJsonObject();
			}
		}
		return null;
	}

	/** A date as the service writes it: "/Date(millis)/". */
	public static String jsonDate(long millis) {
		return "/Date(" + millis + ")/";
	}

	/** Kilometres between two points on the earth. */
	public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private void load() throws IOException {
		for (String file : new String[] { "stores", "members", "content", "faq", "coupons", "loyalty" }) {
			String text = readData(file + ".json").replace("${ROOT}", root);
			JsonObject parts = JsonParser.parseString(text).getAsJsonObject();
			for (Map.Entry<String, JsonElement> part : parts.entrySet()) {
				data.put(part.getKey(), part.getValue());
			}
		}
		JsonElement given = data.get("members");
		if (given != null) {
			for (JsonElement member : given.getAsJsonArray()) {
				members.add(member.getAsJsonObject().deepCopy());
			}
		}
		Stores.register(this);
		Menus.register(this);
		Members.register(this);
		Accounts.register(this);
		Cards.register(this);
		Orders.register(this);
		Rewards.register(this);
		Loyalty.register(this);
		Content.register(this);
		Faq.register(this);
	}

	private static String readData(String name) throws IOException {
		String folder = System.getProperty("standin.data");
		if (folder != null) {
			return new String(Files.readAllBytes(Paths.get(folder, name)), StandardCharsets.UTF_8);
		}
		try (InputStream in = StandInWebService.class.getResourceAsStream("/standin/" + name)) {
			if (in == null) {
				throw new IOException("Missing data file standin/" + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/images/")) {
				reply(exchange, 200, "image/png", placeholderPng(path));
				return;
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			Method method = methods.get(name);
			if (method == null) {
				reply(exchange, 404, "text/plain", ("Unknown method " + name).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Params params = new Params();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				}
			}
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonElement json = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
				if (json.isJsonObject()) {
					for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
						params.put(entry.getKey(), entry.getValue().toString());
					}
				}
			}
			Object result;
			synchronized (this) {
				result = method.call(params);
			}
			JsonObject reply = new JsonObject();
			reply.add("d", result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
			reply(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			JsonObject error = new JsonObject();
			error.addProperty("Message", message);
			reply(exchange, 500, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 64x64 square of one colour, chosen by the image's name, so different images differ. */
	private static byte[] placeholderPng(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
