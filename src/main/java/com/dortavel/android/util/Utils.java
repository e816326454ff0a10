/*
 * Static helpers that read a stream fully, convert .NET JSON dates to and from Calendar, and
 * format prices and large numbers with Chinese units. Others read JSON strings, derive a
 * persistent device id and sum view offsets. The methods share no state beyond the compiled date
 * pattern.
 */
package com.dortavel.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.dortavel.android.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Utils {

	/**
	 * Matches text such as /Date(123+0800)/: group 1 holds the milliseconds and group 2 the
	 * optional signed offset.
	 */
	private static final String JSONDateToMilliseconds = "/Date\\((\\d*)([\\+\\-]\\d*)?\\)/";
	private static final Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
	// 从一个输入流中读出字节
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

	public static byte[] IS2ByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int len = 0;
		// Reads until the end of the stream, copying only as many bytes as each read returned; the
		// stream is left open.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	public static Calendar parseDotNetDate(String dateString) {
		// matches() needs the whole string to fit the pattern; anything else is logged and null is
		// returned.
		Matcher matcher = pattern.matcher(dateString);
		Calendar c = null;
		if (matcher.matches()) {
			String result = matcher.group(1);
			String tzone = matcher.group(2);
			if (tzone == null) {
				tzone = "";
			}
			// The offset only sets the calendar's zone, e.g. GMT+0800; the milliseconds are
			// absolute and are not shifted. An empty number, as in /Date()/, passes the pattern
			// but makes Long.parseLong throw.
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT" + tzone));
			c.setTimeInMillis(Long.parseLong(result));
		} else {
			Logger.e("Date parse failed: " + dateString);
		}
		return c;
	}

	public static String toDotNetDate(Calendar c) {
		// The zone's offset at that moment, daylight saving included, in minutes, printed as hours
		// and minutes: +8 h gives +0800 and +5:30 gives +0530.
		int offset = c.getTimeZone().getOffset(c.getTimeInMillis()) / 60000;
		// For a zone of -3:30 the offset is -210, giving -3*100 + -30 = -330, which prints as
		// -0330.
		return String.format("/Date(%d%+05d)/", c.getTimeInMillis(), offset / 60 * 100 + offset % 60);
	}

	public static String formatPrice(double price) {
		// Uses the default locale, so 2.5 gives 2.50; zero or a negative price gives the fixed
		// label instead.
		return price > 0 ? String.format("%.2f", price) : "待定";
	}

	public static String toFormatDate(Context ctx, Calendar c) {
		// Follows the date format that the device settings give for this context.
		DateFormat df = android.text.format.DateFormat.getDateFormat(ctx);
		return df.format(c.getTime());
	}

	public static String formatPriceShort(double price) {
		// The thresholds are strict: 250000 gives 25.00万 and 300000000 gives 3.00亿, while exactly
		// 10000 stays 10000.00.
		return price > 100000000 ? formatPrice(price / 100000000) + "亿" : price > 10000 ? formatPrice(price / 10000)
				+ "万" : formatPrice(price);
	}

	public static String getJSONString(JSONObject jobj, String key) {
		// A missing key and an explicit JSON null both give an empty string.
		return jobj.has(key) && !jobj.isNull(key) ? jobj.optString(key) : "";
	}

	public static String getDeviceId(Context context) {
		String resultString;
		// The id is computed once and cached in private preferences; later calls return the stored
		// value.
		SharedPreferences sp = context.getSharedPreferences("UniqueDeviceId", Context.MODE_PRIVATE);
		resultString = sp.getString("UniqueDeviceId", null);
		if (resultString != null) {
			Logger.d(resultString);
			return resultString;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String DeviceId = tm.getDeviceId();
		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		// A null telephony id, Android id or MAC becomes the text null in this concatenation, so
		// the hash still gets input.
		String m_szLongID = DeviceId + androidId + m_szWLANMAC;
		// compute md5
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
			// get md5 bytes
			byte p_md5Data[] = m.digest();
			// create a hex string
			String m_szUniqueID = new String();
			// Each byte becomes two hex digits, with values up to 0xF padded by a leading zero, so
			// the 16 MD5 bytes give 32 upper-case characters.
			for (int i = 0; i < p_md5Data.length; i++) {
				int b = (p_md5Data[i] & 0xFF);
				if (b <= 0xF)
					m_szUniqueID += "0";
				m_szUniqueID += Integer.toHexString(b); // hex integer to String
			}
			m_szUniqueID = m_szUniqueID.toUpperCase();
			resultString = m_szUniqueID;
			sp.edit().putString("UniqueDeviceId", resultString).commit();
			Logger.d(resultString);
		} catch (NoSuchAlgorithmException e) {
			// Nothing is stored at this point, so this yields and stores a fresh random UUID.
			resultString = sp.getString("UniqueDeviceId", UUID.randomUUID().toString());
			sp.edit().putString("UniqueDeviceId", resultString).commit();
			Logger.d(resultString);
		}

		return resultString;
	}

	public static int getRelativeLeft(View myView) {
		// Adds this view's left offset to its parent's, walking up until the parent is the
		// activity content view. The view must sit under that view, or the walk reaches a parent
		// that is not a View and the cast fails.
		View parent = (View) myView.getParent();
		if (parent.getId() == android.R.id.content)
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft(parent);
	}

	public static int getRelativeTop(View myView) {
		// Same walk as getRelativeLeft, summing top offsets instead.
		View parent = (View) myView.getParent();
		if (parent.getId() == android.R.id.content)
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop(parent);
	}

	public static String toBigNumberString(float n) {
		String str;
		// The cast applies to n before the division, so fractions are dropped. 56789 gives 5万,
		// 123450000 gives 1亿2345万 and 200000000 gives 2亿, while anything under 10000 prints as the
		// float, e.g. 1234.0.
		int prc = (int) n / 10000;
		if (prc == 0)
			str = String.valueOf(n);
		else if (prc < 10000)
			str = String.format("%d万", prc);
		else {
			int yi = prc / 10000;
			prc %= 10000;
			if (prc > 0) {
				str = String.format("%d亿%d万", yi, prc);
			} else {
				str = String.format("%d亿", yi);
			}
		}
		return str;
	}
}
