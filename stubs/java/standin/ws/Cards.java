/*
 * Part of the stand-in web service (see StandInWebService).
 */
package standin.ws;

class Cards {

	static void register(final StandInWebService ws) {
	}
}
