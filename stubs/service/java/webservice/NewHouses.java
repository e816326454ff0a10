/* Part of the web service stand-in (see WebServiceStub): the methods for new-house projects (issues 5, 6). */
package webservice;

class NewHouses {
	static void register(final WebServiceStub s) {
	}
}
