/*
 * A thread-safe pooled connection manager that changes one thing: it supplies
 * MyClientConnectionOperator. As a result, pooled connections are MyClientConnection instances
 * whose header parsing tolerates malformed lines.
 */
package com.dortavel.android.http;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class MyClientConnManager extends ThreadSafeClientConnManager {

	public MyClientConnManager(HttpParams params,
			SchemeRegistry schemeRegistry) {
		super(params, schemeRegistry);
	}

	/**
	 * Overriding this factory is how the manager picks its operator. Without it, the default
	 * operator would create standard connections.
	 */
	protected ClientConnectionOperator createConnectionOperator(
			SchemeRegistry sr) {
		return new MyClientConnectionOperator(sr);
	}

}
