/* Part of the web service stand-in (see WebServiceStub): the methods for second-hand and rent houses, brokers (issues 7, 8). */
package webservice;

class Houses {
	static void register(final WebServiceStub s) {
	}
}
