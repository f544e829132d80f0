/*
 * Part of the stand-in web service (see StandInWebService): the FAQ of the data file.
 */
package standin.ws;

class Faq {

	static void register(final StandInWebService ws) {
		// AppFaqStructure: Version and Categories, each with Id, Title and Items (Id, Question,
		// Answer). The same FAQ serves every app version.
		ws.register("GetFaqContent", p -> ws.data("faq"));
	}
}
