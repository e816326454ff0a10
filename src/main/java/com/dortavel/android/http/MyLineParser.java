/*
 * Makes header parsing lenient. If the standard parser throws on a header line, the raw line is
 * kept as a header named "invalid" instead of failing the response.
 */
package com.dortavel.android.http;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineParser;
import org.apache.http.util.CharArrayBuffer;

public class MyLineParser extends BasicLineParser {

	@Override
	public Header parseHeader(CharArrayBuffer buffer) throws ParseException {
		Header header = null;
		try {
			header = super.parseHeader(buffer);
		} catch (Exception e) {
			// Example: a line "garbage text" with no colon becomes the header name "invalid" with
			// the value "garbage text".
			header = new BasicHeader("invalid", buffer.toString());
		}
		return header;
	}
}
