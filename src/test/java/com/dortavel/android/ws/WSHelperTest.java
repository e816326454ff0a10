/*
 * Checks that WSHelper.getData reports a failed request to its listener exactly once when the stub
 * server is down. fetch records each callback's value as text, or null when reading the tokener
 * throws.
 */
package com.dortavel.android.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.dortavel.android.Config;
import com.dortavel.android.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WSHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** The text each callback got: null for a failure, which the listener's catch takes. */
	private List<String> fetch(WSHelper.UpdateType type, SoapObject so) throws Exception {
		final List<String> results = new ArrayList<String>();
		WSHelper.getData(context, type, so, new WSHelper.JSONListener() {
			@Override
			public void onResult(JSONTokener tokener) {
				try {
					results.add(tokener.nextValue().toString());
				} catch (Exception e) {
					results.add(null);
				}
			}
		});
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		// After the first callback, this sleep and one more looper pass give any second callback
		// the chance to arrive before the count is taken.
		Thread.sleep(100);
		// A condition that is true at once makes idleUntil idle the main looper exactly once.
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
		return results;
	}

	@Test
	public void failureCallsBackOnce() throws Exception {
		// Stopping the stub first makes the request fail; tearDown's second stop does nothing,
		// since the field is then null.
		StubServer.stop();
		List<String> results = fetch(WSHelper.UpdateType.ForceUpdate, Config.update_homepage_info());
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
