/*
 * Builds a SOAP 1.1 envelope from a SoapObject, posts it to the ws_url string resource through one
 * shared HTTP client, and takes the text of the reply's <name>Result element. getData does this on
 * a pool of four threads, reading and filling SectionDB around the call, and hands a JSONTokener
 * back on the main thread. synGetData makes the same call inline and skips the cache. Any failure
 * inside call becomes null, and both entry points turn null into an empty tokener.
 */
package com.dortavel.android.ws;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.dortavel.android.Logger;
import com.dortavel.android.R;
import com.dortavel.android.http.MyClientConnManager;
import com.dortavel.android.persist.SectionDB;
import com.dortavel.android.util.Utils;

/**
 * Calls the web service: a SOAP 1.1 request per SoapObject, whose reply's result element holds
 * JSON text. Replies are cached in SectionDB under the request's key.
 */
public class WSHelper {
	public enum UpdateType {
		/** A cached reply is delivered without asking the network. */
		CacheFirst,
		/** The network is always asked; its reply replaces the cached one. */
		ForceUpdate
	}

	public interface JSONListener {
		void onResult(JSONTokener tokener);
	}

	public interface SimpleListener {
		void onResult(boolean dataUpdate);
	}

	/**
	 * At most four requests run at once; any more wait in the pool's queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);
	/**
	 * Created on first use by client() and then shared by every request.
	 */
	private static DefaultHttpClient sClient;

	/**
	 * Fetches off the UI thread and calls the listener once, on the UI thread. On failure the
	 * tokener holds empty text, so the listener's nextValue() throws into its own catch.
	 */
	public static void getData(Context context, final UpdateType type, final SoapObject so,
			final JSONListener listener) {
		final Context appContext = context.getApplicationContext();
		// Bound to the main looper, so the listener runs on the UI thread whichever thread called
		// getData.
		final Handler handler = new Handler(Looper.getMainLooper());
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				SectionDB db = new SectionDB(appContext);
				// The key comes from the request alone, so the same request under either
				// UpdateType reads and writes the same cache entry.
				String key = cacheKey(so);
				String json = type == UpdateType.CacheFirst ? db.getSectionData(key) : null;
				if (json == null) {
					json = call(appContext, so);
					// Only successful replies are stored, so a failed ForceUpdate leaves the
					// earlier cached reply in place.
					if (json != null) db.addSectionData(key, json);
				}
				final String result = json == null ? "" : json;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(new JSONTokener(result));
					}
				});
			}
		});
	}

	/** Blocking network call, for worker threads; empty text on failure. */
	public static JSONTokener synGetData(Context context, SoapObject so) {
		String json = call(context.getApplicationContext(), so);
		return new JSONTokener(json == null ? "" : json);
	}

	/** The method name followed by its properties, in order. */
	static String cacheKey(SoapObject so) {
		// A request named GetList with properties page=1 and size=20 gives
		// "GetList&page=1&size=20". Property order counts, so the same values added in another
		// order make a different key.
		StringBuilder sb = new StringBuilder(so.getName());
		for (int i = 0; i < so.getPropertyCount(); i++) {
			sb.append('&').append(so.getPropertyName(i)).append('=').append(format(so.getProperty(i)));
		}
		return sb.toString();
	}

	private static String format(Object value) {
		if (value instanceof Date) {
			// A new formatter is made on each call because SimpleDateFormat keeps mutable state
			// and this runs on pool threads. It writes no zone and uses the device's default time
			// zone.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format((Date) value);
		}
		// A null property becomes the text "null".
		return String.valueOf(value);
	}

	private static String escape(String text) {
		// The ampersand is replaced first, so the entities added for < and > are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String envelope(SoapObject so) {
		StringBuilder sb = new StringBuilder();
		// Element names go in as they are; only the namespace and the property values pass through
		// escape.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
				.append('<').append(so.getName()).append(" xmlns=\"").append(escape(so.getNamespace())).append("\">");
		for (int i = 0; i < so.getPropertyCount(); i++) {
			String name = so.getPropertyName(i);
			sb.append('<').append(name).append('>').append(escape(format(so.getProperty(i))))
					.append("</").append(name).append('>');
		}
		sb.append("</").append(so.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Synchronized so that concurrent first calls from the pool create a single client.
	 */
	private static synchronized DefaultHttpClient client() {
		if (sClient == null) {
			HttpParams params = new BasicHttpParams();
			// Both values are in milliseconds: 15 s to connect and 30 s of silence while reading.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			SchemeRegistry registry = new SchemeRegistry();
			// Only plain http on port 80 is registered, so a ws_url with another scheme fails
			// inside execute and call returns null.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			sClient = new DefaultHttpClient(new MyClientConnManager(params, registry), params);
		}
		return sClient;
	}

	/** Returns the text of the reply's result element, or null on any failure. */
	private static String call(Context context, SoapObject so) {
		try {
			HttpPost post = new HttpPost(context.getString(R.string.ws_url));
			post.setHeader("Content-Type", "text/xml; charset=utf-8");
			// The header is the namespace and the method name joined with nothing between them,
			// wrapped in double quotes.
			post.setHeader("SOAPAction", "\"" + so.getNamespace() + so.getName() + "\"");
			post.setEntity(new StringEntity(envelope(so), "UTF-8"));
			HttpResponse response = client().execute(post);
			// The whole body is read as UTF-8 before the status is checked.
			String body = new String(Utils.IS2ByteArray(response.getEntity().getContent()), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Logger.e("WSHelper " + so.getName() + " answered " + response.getStatusLine());
				return null;
			}
			// For a method named GetList this looks for the GetListResult element.
			return result(body, so.getName() + "Result");
		} catch (Exception e) {
			Logger.e("WSHelper " + so.getName(), e);
			return null;
		}
	}

	private static String result(String body, String resultName) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, getName returns the local name, so the result element matches
		// whatever prefix or default namespace it carries.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(body));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && resultName.equals(parser.getName())) {
				// nextText returns the element's text and throws if the element holds child
				// elements; call turns that into null.
				return parser.nextText();
			}
		}
		// A reply without the element also gives null, the same outcome as a network failure.
		return null;
	}
}
