/*
 * Stands in for the app's REST server (and the Twitter API that twitter4j is pointed at): http on 127.0.0.1:80,
 * https on 127.0.0.1:443 when -Dstandin.keystore/-Dstandin.keystorePassword name a PKCS12 key store.
 * Every host name of the app reaches it (stubs/hosts); only the path matters. Run alone: java standin.StandInServer
 */
package standin;

import com.google.gson.Gson;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
	/** An 8x8 grey JPEG, served for both default pictures. */
	private static final byte[] JPEG = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAAIAAgBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APTK/9k=");
	private static final String PRIVACY = "<html><head><title>Privacy policy</title></head><body><h1>Privacy policy</h1>"
			+ "<p>Your photos are shown only to the audience you pick when you post them. Your account details are used only to run the service.</p></body></html>";
	private static volatile Store store = new Store();
	private static boolean started;
	/** The paths asked for over plain http since the last reset. */
	private static final Set<String> plainHttp = Collections.synchronizedSet(new HashSet<String>());
	private final Gson gson = new Gson();

	/** Starts the server in this JVM unless one already listens on 127.0.0.1:80. */
	public static synchronized void ensureRunning() throws Exception {
		if (started) return;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 1000);
			return;
		} catch (IOException e) {
			start();
		}
	}

	/** Empties the store of the server running in this JVM. */
	public static void reset() {
		store = new Store();
		plainHttp.clear();
	}

	/** For tests: whether a request for path came over plain http since the last reset. */
	public static boolean overPlainHttp(String path) {
		return plainHttp.contains(path);
	}

	/** For tests: the device id the server holds for username. */
	public static String deviceIdOf(String username) {
		return store.deviceIdOf(username);
	}

	/** For tests: the feedback messages the server received, as JSON (tests load the app's classes apart). */
	public static String feedback() {
		return new Gson().toJson(store.feedback);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server listening on 127.0.0.1:80" + (System.getProperty("standin.keystore") == null ? "" : " and :443"));
	}

	private static synchronized void start() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		http.createContext("/", new StandInServer());
		http.start();
		String ks = System.getProperty("standin.keystore");
		if (ks != null) {
			char[] pw = System.getProperty("standin.keystorePassword", "").toCharArray();
			KeyStore k = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				k.load(in, pw);
			}
			KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			f.init(k, pw);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(f.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(c));
			https.createContext("/", new StandInServer());
			https.start();
		}
		started = true;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			// as written: "//api/..." would otherwise parse as a host name
			String[] uri = x.getRequestURI().toString().split("\\?", 2);
			String path = uri[0].replaceAll("/+", "/");
			if (!(x instanceof HttpsExchange)) plainHttp.add(path);
			Map<String, String> q = form(uri.length > 1 ? uri[1] : null);
			byte[] in = read(x.getRequestBody());
			Store s = store;
			if (path.startsWith("/api/upload")) {
				byte[] data = parts(x, in).get("data");
				out = data == null ? new byte[0] : ("\"" + s.upload(data) + "\"").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/api/")) {
				ApiResponse r = s.api(path, q, new String(in, StandardCharsets.UTF_8));
				out = r == null ? null : gson.toJson(r).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/twitter/")) {
				String t = twitter(path, x, in);
				out = t == null ? null : t.getBytes(StandardCharsets.UTF_8);
				type = path.endsWith(".json") ? type : "application/x-www-form-urlencoded";
			} else if (path.equals("/privacy")) {
				out = PRIVACY.getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			} else {
				out = path.startsWith("/defaults/") ? JPEG : s.file(path);
				type = "image/jpeg";
			}
			if (out == null) {
				code = 404;
				out = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			code = 500;
			out = new byte[0];
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	/** OAuth token pairs (the Twitter user id leads the access token) and status updates, stored in the store. */
	private String twitter(String path, HttpExchange x, byte[] in) throws IOException {
		// Token and secret are fresh random values on every call and are never kept, so an access
		// token is not tied to any request token; Twitter exchanges only a request token it
		// issued.
		String secret = UUID.randomUUID().toString().replace("-", "");
		if (path.endsWith("/oauth/request_token"))
			return "oauth_token=r" + secret.substring(0, 16) + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
		if (path.endsWith("/oauth/access_token")) {
			long id = store.next();
			return "oauth_token=" + id + "-" + secret.substring(0, 16) + "&oauth_token_secret=" + secret + "&user_id=" + id + "&screen_name=user" + id;
		}
		if (!path.contains("/statuses/update")) return null;
		Map<String, byte[]> fields = parts(x, in);
		if (fields.isEmpty()) for (Map.Entry<String, String> e : form(new String(in, StandardCharsets.UTF_8)).entrySet())
			fields.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
		String text = fields.containsKey("status") ? new String(fields.get("status"), StandardCharsets.UTF_8) : "";
		// The Authorization header is only searched for the user id and its OAuth signature is
		// never checked, so an unsigned request still posts; Twitter refuses such a request.
		Matcher m = Pattern.compile("oauth_token=\"(\\d+)-").matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
		// With no token in the header the status is posted as user 1, where Twitter would answer
		// 401 Unauthorized.
		String user = m.find() ? m.group(1) : "1";
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = f.format(new Date());
		long id = store.tweet(fields);
		// The user object holds only id, name, screen name and a creation date, with both names
		// made from the id and the date being the time of this post, not of the account as on
		// Twitter.
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"created_at\":\"" + date + "\",\"text\":" + gson.toJson(text)
				+ ",\"source\":\"web\",\"truncated\":false,\"user\":{\"id\":" + user + ",\"id_str\":\"" + user + "\",\"name\":\"user" + user
				+ "\",\"screen_name\":\"user" + user + "\",\"created_at\":\"" + date + "\"}}";
	}

	/** The fields of a multipart/form-data body, by part name. */
	private static Map<String, byte[]> parts(HttpExchange x, byte[] body) {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		int b = ct.indexOf("boundary=");
		if (b < 0) return m;
		String boundary = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
		for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = p.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : p.substring(0, h));
			if (!n.find()) continue;
			String v = p.substring(h + 4);
			m.put(n.group(1), v.substring(0, v.endsWith("\r\n") ? v.length() - 2 : v.length()).getBytes(StandardCharsets.ISO_8859_1));
		}
		return m;
	}

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
		return o.toByteArray();
	}
}
