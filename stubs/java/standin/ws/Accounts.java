/*
 * Part of the stand-in web service (see StandInWebService): changes to a member's account.
 */
package standin.ws;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Accounts {

	/** The member's fields that UpdateUserAccount takes from the "member" JSON. */
	private static final String[] ADDRESS_AND_PHONE = { "StreetAddress", "Suburb", "State", "Postcode", "ContactPhone" };

	static void register(final StandInWebService ws) {
		// email, userPin, member: the signed-in member gets the address and phone of the member
		// JSON (other fields are left as stored); the reply is the member as stored.
		ws.register("UpdateUserAccount", p -> {
			JsonObject member = ws.signedInMember(p);
			JsonElement given = p.json("member");
			if (given == null || !given.isJsonObject()) {
				throw new StandInWebService.Refused("No member given");
			}
			for (String field : ADDRESS_AND_PHONE) {
				JsonElement value = given.getAsJsonObject().get(field);
				if (value != null) {
					member.add(field, value);
				}
			}
			return Members.publicMember(member);
		});
	}
}
