/*
 * Part of the stand-in web service (see StandInWebService): the signed-in member's credit card.
 */
package standin.ws;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

class Cards {

	static void register(final StandInWebService ws) {
		// ccNumber, ccType, ccExpiryMonth, ccExpiryYear as UpdateCreditCard sends them; answers
		// the member with the card fields.
		ws.register("UpdateCreditCardDetails", p -> {
			JsonObject member = ws.signedInMember(p);
			String number = p.text("ccNumber");
			if (number == null || !number.matches("\\d+") || p.text("ccExpiryMonth") == null
					|| p.text("ccExpiryYear") == null) {
				throw new StandInWebService.Refused("Incomplete credit card");
			}
			member.addProperty("CCNumber", number);
			member.addProperty("CCType", p.text("ccType"));
			member.addProperty("CCExpiryMonth", p.text("ccExpiryMonth"));
			member.addProperty("CCExpiryYear", p.text("ccExpiryYear"));
			return Members.publicMember(member);
		});
		ws.register("RemoveCreditCardDetails", p -> {
			JsonObject member = ws.signedInMember(p);
			member.add("CCNumber", JsonNull.INSTANCE);
			member.remove("CCType");
			member.add("CCExpiryMonth", JsonNull.INSTANCE);
			member.add("CCExpiryYear", JsonNull.INSTANCE);
			return Members.publicMember(member);
		});
	}
}
