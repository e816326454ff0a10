/*
 * Checks that the image fetcher honours the flow setting. With the setting's checkbox off it
 * downloads nothing over mobile data but still loads over Wi-Fi, and once the setting is back on
 * it loads over mobile again. A local HTTP server answers every path with the same 6 by 4 PNG and
 * counts the requests, so the counts 0, 1 and 2 show which loads reached the network. The network
 * type is set through Robolectric's ConnectivityManager shadow.
 */
package com.dortavel.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortavel.android.FlowSettingActivity;
import com.dortavel.android.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Incremented on the server's handler thread and read on the test thread, hence atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// a 6x4 PNG for every path
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		final byte[] png = out.toByteArray();
		// Port 0 lets the system pick a free port; url reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, png.length);
				OutputStream body = exchange.getResponseBody();
				body.write(png);
				body.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Taps the "load pictures over mobile data" row of the 流量设置 screen; returns its new state. */
	private boolean toggleFlowSetting() {
		FlowSettingActivity activity = Robolectric.buildActivity(FlowSettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		// Clicks position 0 with no row view; the new state is read back from the adapter's item
		// at that same position.
		list.performItemClick(null, 0, 0);
		return ((CheckBoxPreference) list.getAdapter().getItem(0)).isChecked();
	}

	private void waitForPicture(final ImageView view) throws Exception {
		StubServer.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() instanceof BitmapDrawable;
			}
		});
		// A width of 6 shows that the bitmap was decoded from the server's PNG.
		assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void flowSettingOffStopsDownloadsOnMobileOnly() throws Exception {
		ImageFetcher fetcher = SharedImageFetcher.getNewFetcher(context, 2);
		// The fetcher is made before the tap, so the test passes only if the setting is read when
		// a load starts, not when the fetcher is built.
		assertFalse(toggleFlowSetting());

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		ImageView view = new ImageView(context);
		fetcher.loadImage(url("mobile.png"), view);
		// A negative check can only wait: 300 ms gives a background download time to start before
		// the view and the count are checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());
		assertEquals(0, requests.get());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Same URL as the blocked load; a count of 1 after it shows that the blocked attempt never
		// reached the server.
		fetcher.loadImage(url("mobile.png"), view);
		waitForPicture(view);
		assertEquals(1, requests.get());

		// switched back on, mobile data loads again
		assertTrue(toggleFlowSetting());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		ImageView other = new ImageView(context);
		fetcher.loadImage(url("again.png"), other);
		waitForPicture(other);
		assertEquals(2, requests.get());
	}
}
