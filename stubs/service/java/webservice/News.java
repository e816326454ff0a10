/* Part of the web service stand-in (see WebServiceStub): the methods for news (issue 12). */
package webservice;

class News {
	static void register(final WebServiceStub s) {
	}
}
