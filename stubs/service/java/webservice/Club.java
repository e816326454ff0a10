/* Part of the web service stand-in (see WebServiceStub): the methods for club events and enrolments (issue 11). */
package webservice;

class Club {
	static void register(final WebServiceStub s) {
	}
}
