/*
 * Creates ImageFetcher instances, either a fresh one or one app-wide instance made on first
 * request.
 */
package com.dortavel.android.image;

import android.content.Context;

/**
 * Hands out image fetchers: a new one per screen, or the one the whole app shares.
 */
public class SharedImageFetcher {

	private static ImageFetcher sShared;

	/** A fetcher of its own, downloading on up to threads worker threads. */
	public static ImageFetcher getNewFetcher(Context context, int threads) {
		return new ImageFetcher(context, threads);
	}

	/**
	 * Synchronized so concurrent first calls make one fetcher; later calls ignore their context
	 * and always return that instance with two threads.
	 */
	public static synchronized ImageFetcher getSharedFetcher(Context context) {
		if (sShared == null) {
			sShared = new ImageFetcher(context, 2);
		}
		return sShared;
	}
}
