/*
 * Fetches pictures by url into ImageViews through a memory cache, a worker pool and the main
 * thread. loadImage records the url a view waits for and shows a cached bitmap at once. Otherwise
 * it shows the placeholder and, if the data setting allows, queues a download. The worker decodes
 * and caches the picture, then posts it back; it is set only if the view still waits for that url.
 * stopFetcher ends the pool and forgets all waiting views.
 */
package com.dortavel.android.image;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.dortavel.android.FlowSettingActivity;
import com.dortavel.android.Logger;

/**
 * Loads pictures from URLs into ImageViews: downloads on worker threads, decodes with
 * BitmapFactory and sets the bitmap on the UI thread. Decoded pictures stay in a memory cache
 * that all fetchers share. While the user has switched off pictures over mobile data
 * (FlowSettingActivity) and the active network is mobile, only cached pictures show.
 * Call loadImage on the UI thread.
 */
public class ImageFetcher {

	// An eighth of the heap, counted in bytes.
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// For example, a 100 by 100 bitmap at 4 bytes per pixel has 400 row bytes, so it
			// counts 40,000 bytes.
			return value.getRowBytes() * value.getHeight();
		}
	};

	private final Context mContext;
	private final ThreadPoolExecutor mExecutor;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// The url last asked for each view: a finished download lands only on a view still waiting
	// for it, so a row recycled in a list shows its latest picture.
	private final Map<ImageView, String> mUrls = new WeakHashMap<ImageView, String>();
	// What each view showed before this fetcher first touched it (the layout's placeholder); it
	// shows again while a new url loads.
	private final Map<ImageView, Drawable> mPlaceholders = new WeakHashMap<ImageView, Drawable>();

	ImageFetcher(Context context, int threads) {
		// The application context, so a fetcher kept past its screen does not hold the activity.
		mContext = context.getApplicationContext();
		// A fixed pool of threads threads with an unbounded queue: extra downloads wait in line
		// and are rejected only after shutdown.
		mExecutor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Idle threads end, so a screen that never stops its fetcher leaves none behind.
		mExecutor.allowCoreThreadTimeOut(true);
	}

	/** A null or empty url leaves the view as it is. */
	public void loadImage(final String url, final ImageView view) {
		if (TextUtils.isEmpty(url)) {
			// Forgetting the view means a download still on its way for its old url will not be
			// set on it.
			mUrls.remove(view);
			return;
		}
		// Recorded only on the first call for a view, so a downloaded bitmap never becomes the
		// placeholder.
		if (!mPlaceholders.containsKey(view)) {
			mPlaceholders.put(view, view.getDrawable());
		}
		// Recorded before the cache check, so an older download finishing later cannot overwrite a
		// cached picture set here.
		mUrls.put(view, url);
		Bitmap cached = sCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// A recycled view goes back to its placeholder while the new url is fetched or skipped.
		view.setImageDrawable(mPlaceholders.get(view));
		if (!mayDownload()) {
			// Without download permission the placeholder stays; the picture shows once it is in
			// the cache.
			return;
		}
		try {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = download(url);
					if (bitmap == null) {
						// A failed download is neither cached nor retried now; the next loadImage
						// for the url tries again.
						return;
					}
					// Cached even if the view has moved on, so other views asking for the same url
					// get it at once.
					sCache.put(url, bitmap);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The view still waits for this url only if no later loadImage, url
							// removal or stopFetcher changed its entry.
							if (url.equals(mUrls.get(view))) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				}
			});
		} catch (RejectedExecutionException e) {
			// stopped
		}
	}

	/** Ends the downloads; pictures still on their way are dropped. */
	public void stopFetcher() {
		// shutdownNow also interrupts running downloads; clearing mUrls makes results already
		// posted find no url and leave their views alone.
		mExecutor.shutdownNow();
		mUrls.clear();
	}

	/** False while pictures over mobile data are switched off and the network is mobile. */
	private boolean mayDownload() {
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
				FlowSettingActivity.KEY_PICTURES_ON_MOBILE, true)) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the download is allowed; it then simply fails.
		return info == null || info.getType() != ConnectivityManager.TYPE_MOBILE;
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read timeouts of 15 and 30 seconds keep a stalled server from holding a
			// worker thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.e("ImageFetcher " + url + " answered " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream gives null for data it cannot decode, which the caller treats as a
				// failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.e("ImageFetcher " + url, e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, success, error status and exception alike.
				conn.disconnect();
			}
		}
	}
}
