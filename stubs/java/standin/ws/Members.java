/*
 * Part of the stand-in web service (see StandInWebService): members, signing in and PINs.
 */
package standin.ws;

import com.google.gson.JsonObject;

class Members {

	/** Wrong PINs in a row that block a member. */
	static final int WRONG_PINS_TO_BLOCK = 3;

	static void register(final StandInWebService ws) {
		ws.register("AuthenticateUser", p -> {
			JsonObject member = ws.memberByEmail(p.text("email"));
			JsonObject reply = new JsonObject();
			if (member == null) {
				reply.addProperty("Success", false);
				reply.addProperty("ErrorMessage", "Unknown email address");
				JsonObject unknown = new JsonObject();
				unknown.addProperty("Email", p.text("email"));
				unknown.addProperty("IsBlocked", false);
				reply.add("Member", unknown);
				return reply;
			}
			boolean blocked = member.get("IsBlocked").getAsBoolean();
			boolean rightPin = member.get("userPin").getAsString().equals(p.text("userPin"));
			if (!blocked && rightPin) {
				member.addProperty("FailedPins", 0);
			} else if (!blocked) {
				int failed = member.has("FailedPins") ? member.get("FailedPins").getAsInt() + 1 : 1;
				member.addProperty("FailedPins", failed);
				member.addProperty("IsBlocked", failed >= WRONG_PINS_TO_BLOCK);
			}
			reply.addProperty("Success", !blocked && rightPin);
			reply.addProperty("ErrorMessage", blocked ? "Account blocked" : rightPin ? "" : "Incorrect PIN");
			reply.add("Member", publicMember(member));
			return reply;
		});
	}

	/** The member as the app gets it: without its PIN, answer and counters. */
	static JsonObject publicMember(JsonObject member) {
		JsonObject shown = member.deepCopy();
		shown.remove("userPin");
		shown.remove("SecurityAnswer");
		shown.remove("FailedPins");
		return shown;
	}
}
