/*
 * Part of the stand-in web service (see StandInWebService).
 */
package standin.ws;

class Menus {

	static void register(final StandInWebService ws) {
	}
}
