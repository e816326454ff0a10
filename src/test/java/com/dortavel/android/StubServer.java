/*
 * Keeps one web-service stub listening on the port of the app's ws_url string, and drives
 * Robolectric's main looper until a test's condition holds. start does nothing while a stub is
 * held; stop stops it and clears the field, so the next start binds afresh.
 */
package com.dortavel.android;

import static org.robolectric.Shadows.shadowOf;

import java.net.BindException;
import java.util.concurrent.Callable;

import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceStub;

/** Runs the web service stand-in where R.string.ws_url points, and waits for the UI thread. */
public class StubServer {
	private static WebServiceStub sStub;

	public static void start() throws Exception {
		if (sStub != null) return;
		WebServiceStub stub = new WebServiceStub();
		try {
			stub.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ws_url)).getPort());
			// Set only after a successful bind, so stop never touches an instance that was already
			// bound elsewhere.
			sStub = stub;
		} catch (BindException e) {
			// already served by an earlier test class's instance
		}
	}

	public static void stop() {
		if (sStub != null) sStub.stop();
		sStub = null;
	}

	/** Runs the main looper's tasks until the condition holds (10 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
