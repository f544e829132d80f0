/*
 * Part of the stand-in web service (see StandInWebService): members, signing in and PINs.
 */
package standin.ws;

import com.google.gson.JsonObject;

import java.util.UUID;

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

		// The blocked-account reset: the right answer to the member's question sets the new PIN
		// and unblocks; a wrong one leaves the member as it was.
		ws.register("AuthenticateUserAndChangePin", p -> {
			JsonObject member = ws.memberByEmail(p.text("email"));
			if (member == null) {
				throw new StandInWebService.Refused("Unknown email address");
			}
			String answer = p.text("answer");
			String newPin = p.text("newUserPin");
			if (member.get("SecurityQuestion").getAsString().equals(p.text("securityQuestion"))
					&& answer != null && member.get("SecurityAnswer").getAsString().trim().equalsIgnoreCase(answer.trim())
					&& newPin != null) {
				member.addProperty("userPin", newPin);
				member.addProperty("IsBlocked", false);
				member.addProperty("FailedPins", 0);
			}
			return publicMember(member);
		});

		ws.register("UpdateUserPin", p -> {
			JsonObject member = ws.memberByEmail(p.text("email"));
			String newPin = p.text("newUserPin");
			if (member == null || newPin == null
					|| !member.get("userPin").getAsString().equals(p.text("currentUserPin"))) {
				return false;
			}
			member.addProperty("userPin", newPin);
			return true;
		});

		ws.register("GetSecurityQuestions", p -> ws.data("securityQuestions"));

		// Sign-up: the member JSON from the form (Email, Name, SecurityQuestion, SecurityAnswer,
		// ContactPhone, Origin) and the PIN. Replies {"errorMessage": ""} or the reason.
		ws.register("CreateUserAccountV2", p -> {
			JsonObject given = p.json("member").getAsJsonObject();
			String email = given.has("Email") ? given.get("Email").getAsString() : "";
			String pin = p.text("userPin");
			JsonObject reply = new JsonObject();
			if (ws.memberByEmail(email) != null) {
				reply.addProperty("errorMessage", "The email address " + email + " is already registered");
			} else if (pin == null || pin.isEmpty()) {
				reply.addProperty("errorMessage", "A PIN is required");
			} else {
				JsonObject member = new JsonObject();
				member.addProperty("UserGuid", UUID.randomUUID().toString());
				for (String key : MEMBER_KEYS) {
					member.add(key, given.has(key) ? given.get(key) : null);
				}
				member.addProperty("IsBlocked", false);
				member.addProperty("userPin", pin);
				member.addProperty("FailedPins", 0);
				ws.members().add(member);
				reply.addProperty("errorMessage", "");
			}
			return reply;
		});
	}

	/** The keys a new member takes from the sign-up JSON (absent ones are null). */
	private static final String[] MEMBER_KEYS = { "Name", "Email", "SecurityQuestion", "SecurityAnswer",
			"StreetAddress", "Suburb", "State", "Postcode", "ContactPhone", "CCNumber", "CCExpiryMonth",
			"CCExpiryYear" };

	/** The member as the app gets it: without its PIN, answer and counters. */
	static JsonObject publicMember(JsonObject member) {
		JsonObject shown = member.deepCopy();
		shown.remove("userPin");
		shown.remove("SecurityAnswer");
		shown.remove("FailedPins");
		return shown;
	}
}
