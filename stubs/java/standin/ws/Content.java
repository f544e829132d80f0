/*
 * Part of the stand-in web service (see StandInWebService): the about content and user agreement.
 */
package standin.ws;

class Content {

	static void register(final StandInWebService ws) {
		// InfoActivity shows each text field, and each array's objects field by field.
		ws.register("GetAboutContent", p -> ws.data("about"));
	}
}
