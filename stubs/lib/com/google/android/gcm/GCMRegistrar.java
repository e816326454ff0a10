/*
 * Stand-in for the Google Cloud Messaging client library's GCMRegistrar (gcm.jar), which is not
 * served to this build. No push server exists here: the device and manifest checks pass, the
 * registration id stays "" and register changes nothing. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/**
	 * Never throws here, unlike gcm.jar's, which throws UnsupportedOperationException on a device
	 * without GCM support.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/** The id the push server gave this device, or "" while unregistered (always, here). */
	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String senderId) {
	}
}
