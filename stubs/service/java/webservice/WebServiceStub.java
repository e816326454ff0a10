/*
 * Stand-in for the app's web service (the real service can't be had here). It listens on this
 * machine's loopback, takes the SOAP 1.1 requests that com.dortavel.android.ws.WSHelper sends (the
 * method is the body's element, its children are the properties) and answers the JSON text each
 * caller parses, inside the method's Result element. Every answer is computed from the request and
 * the plain data files in stubs/service/data (on the class path under service-data/). It also
 * serves the placeholder pictures the data's image addresses name ("{img}/name.png").
 * The areas register their methods: Core, NewHouses, Houses, Gardens, Club, News, Data.
 */
package webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebServiceStub {

	/** One web-service method: answers a JSON value (JSONArray, JSONObject) for the properties. */
	public interface Method {
		Object answer(Map<String, String> p) throws Exception;
	}

	public static final int DEFAULT_PORT = 8731;

	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, JSONArray> data = new HashMap<String, JSONArray>();
	private HttpServer server;

	public WebServiceStub() {
		Core.register(this);
		NewHouses.register(this);
		Houses.register(this);
		Gardens.register(this);
		Club.register(this);
		News.register(this);
		Data.register(this);
	}

	public void on(String method, Method m) {
		methods.put(method, m);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					if (ex.getRequestURI().getPath().startsWith("/img/")) {
						send(ex, 200, "image/png", placeholderPng(ex.getRequestURI().getPath()));
					} else {
						soap(ex);
					}
				} catch (Exception e) {
					send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new WebServiceStub().start(port);
		System.out.println("web service stand-in on http://localhost:" + port + "/");
	}

	private void soap(HttpExchange ex) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
		Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
		Element call = firstElement(body.getFirstChild());
		String name = call.getLocalName();
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
			props.put(e.getLocalName(), e.getTextContent());
		}
		Method m = methods.get(name);
		if (m == null) {
			send(ex, 500, "text/xml; charset=utf-8", fault("no method " + name).getBytes("UTF-8"));
			return;
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String json = String.valueOf(m.answer(props)).replace("{img}", "http://" + host + "/img");
		String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + name + "Response xmlns=\"" + escape(ns) + "\"><" + name + "Result>" + escape(json)
				+ "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", reply.getBytes("UTF-8"));
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
		return (Element) n;
	}

	private static String fault(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(text)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/** A 32x24 PNG of one colour taken from the picture's name. */
	static byte[] placeholderPng(String name) throws IOException {
		int w = 32, h = 24, rgb = name.hashCode() & 0x7f7f7f;
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		int n = d.deflate(buf);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		byte[] idat = new byte[n];
		System.arraycopy(buf, 0, idat, 0, n);
		chunk(png, "IDAT", idat);
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		out.write(new byte[] { (byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length });
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	// ---- data and the list rules the areas share ----

	/** The records of service-data/NAME.json (a JSON array); an empty array when there is none. */
	public synchronized JSONArray data(String name) throws IOException, JSONException {
		JSONArray a = data.get(name);
		if (a == null) {
			InputStream in = WebServiceStub.class.getClassLoader().getResourceAsStream("service-data/" + name + ".json");
			if (in == null) {
				a = new JSONArray();
			} else {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
				in.close();
				a = new JSONArray(bytes.toString("UTF-8"));
			}
			data.put(name, a);
		}
		return a;
	}

	/** The record whose FIELD equals ID, or null. */
	public JSONObject byId(String name, String field, String id) throws Exception {
		JSONArray a = data(name);
		for (int i = 0; i < a.length(); i++) {
			if (same(a.getJSONObject(i).opt(field), id)) return a.getJSONObject(i);
		}
		return null;
	}

	private static final Pattern RANGE = Pattern.compile("^(\\d+(?:\\.\\d+)?)-(\\d+(?:\\.\\d+)?)?$");

	/** "0", "0000" or empty: no filter. */
	public static boolean unset(String v) {
		return v == null || v.trim().length() == 0 || v.trim().matches("0+");
	}

	/**
	 * The records that every given property matches. A property filters the records that hold a
	 * field of its name (or the fields an alias "prop=field1|field2" names; any of them may match);
	 * an unset value filters nothing. A value "a-b" (b may be empty) matches a number within it;
	 * else values are compared as numbers or text. "keyword" and "keywords" match records whose
	 * text fields contain them.
	 */
	public static List<JSONObject> filter(JSONArray records, Map<String, String> p, String... aliases)
			throws JSONException {
		Map<String, String[]> fields = new HashMap<String, String[]>();
		for (String a : aliases) {
			int eq = a.indexOf('=');
			fields.put(a.substring(0, eq), a.substring(eq + 1).split("\\|"));
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			boolean keep = true;
			for (Map.Entry<String, String> e : p.entrySet()) {
				String key = e.getKey(), v = e.getValue();
				if (key.equals("keyword") || key.equals("keywords")) {
					keep = v == null || v.trim().length() == 0 || containsText(r, v.trim());
				} else if (!unset(v)) {
					String[] names = fields.containsKey(key) ? fields.get(key) : new String[] { key };
					boolean held = false, match = false;
					for (String f : names) {
						if (r.has(f)) {
							held = true;
							match |= matches(r.opt(f), v.trim());
						}
					}
					keep = !held || match;
				}
				if (!keep) break;
			}
			if (keep) out.add(r);
		}
		return out;
	}

	private static boolean containsText(JSONObject r, String text) throws JSONException {
		for (java.util.Iterator<String> it = r.keys(); it.hasNext();) {
			Object v = r.get(it.next());
			if (v instanceof String && ((String) v).contains(text)) return true;
		}
		return false;
	}

	static boolean matches(Object field, String v) {
		Matcher m = RANGE.matcher(v);
		if (m.matches() && field instanceof Number) {
			double d = ((Number) field).doubleValue();
			return d >= Double.parseDouble(m.group(1)) && (m.group(2) == null || d <= Double.parseDouble(m.group(2)));
		}
		return same(field, v);
	}

	static boolean same(Object field, String v) {
		if (field == null || v == null) return false;
		String s = String.valueOf(field);
		if (s.equals(v)) return true;
		try {
			return Double.parseDouble(s) == Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * One page of the list: "recordindex" (1-based; 0 is the start too) with "pagesize", or "page"
	 * (1-based; 0 is the first page) with "pagesize" (DEFAULT_PAGE_SIZE when not given).
	 */
	public static JSONArray page(List<JSONObject> list, Map<String, String> p) {
		int size = intOf(p.get("pagesize"), DEFAULT_PAGE_SIZE);
		int from;
		if (p.containsKey("recordindex")) {
			from = Math.max(intOf(p.get("recordindex"), 1), 1) - 1;
		} else {
			from = (Math.max(intOf(p.get("page"), 1), 1) - 1) * size;
		}
		JSONArray out = new JSONArray();
		for (int i = from; i < list.size() && i < from + size; i++) out.put(list.get(i));
		return out;
	}

	public static final int DEFAULT_PAGE_SIZE = 10;

	/** {"recordcount": all matches, "list": this page}. */
	public static JSONObject counted(List<JSONObject> list, Map<String, String> p) throws JSONException {
		return new JSONObject().put("recordcount", list.size()).put("list", page(list, p));
	}

	public static int intOf(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return fallback;
		}
	}
}
