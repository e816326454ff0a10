/* Part of the web service stand-in (see WebServiceStub): the methods for market data (issue 13). */
package webservice;

class Data {
	static void register(final WebServiceStub s) {
	}
}
