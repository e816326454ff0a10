/*
 * A default client connection whose only change is its response parser. That parser uses
 * MyLineParser for header lines, so a malformed response header does not abort reading the
 * response.
 */
package com.dortavel.android.http;

import org.apache.http.HttpResponseFactory;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.params.HttpParams;

public class MyClientConnection extends DefaultClientConnection {

	@Override
	protected HttpMessageParser createResponseParser(
			SessionInputBuffer buffer, HttpResponseFactory responseFactory,
			HttpParams params) {
		// Only the line parser is replaced; the buffer, response factory and parameters are passed
		// through unchanged.
		return new DefaultResponseParser(buffer, new MyLineParser(),
				responseFactory, params);
	}

}
