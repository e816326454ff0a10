/*
 * The operator that creates MyClientConnection instances. It links the custom connection manager
 * to the connection that parses headers leniently.
 */
package com.dortavel.android.http;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

public class MyClientConnectionOperator extends DefaultClientConnectionOperator {

	public MyClientConnectionOperator(SchemeRegistry schemes) {
		super(schemes);
	}

	@Override
	public OperatedClientConnection createConnection() {
		return new MyClientConnection();
	}

}
