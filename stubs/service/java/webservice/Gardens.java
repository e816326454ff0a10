/* Part of the web service stand-in (see WebServiceStub): the methods for gardens and open houses (issue 10). */
package webservice;

class Gardens {
	static void register(final WebServiceStub s) {
	}
}
