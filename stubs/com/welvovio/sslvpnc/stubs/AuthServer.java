/*
 * Runs a small HTTP or HTTPS server on an ephemeral loopback port, so port() gives where to reach
 * it and user() must register accounts before logins can succeed. Both handlers run the request
 * through form() or the Cookie header, update the shared failures map and sessions set, append to
 * events, and reply with answer(). A username's failure count only clears on a correct login. Once
 * the count reaches 5, even the right password is refused, and the fifth failed attempt itself
 * already answers with the (07) message.
 */
package com.welvovio.sslvpnc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the auth server: HTTP (or HTTPS with stubs/standin.p12) on 127.0.0.1. POST /user.cgi
 * checks username and password against its own users: success answers a page with a logout.cgi
 * link and sets a session cookie; failure answers alert('…(04)') with a resetPassUrl, and after
 * five failures in a row the account is locked and answers (07). POST /logout.cgi with the session
 * cookie ends the session and answers a page with a user.cgi link.
 */
public class AuthServer implements Closeable {
	public static final String KEY_STORE = "stubs/standin.p12";
	public static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
	private static final String LOCKED = "로그인 실패횟수초과로 계정이 잠겼습니다.(07)";

	private final HttpServer server;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** What the server answered, in order: LOGIN user, FAILED user, LOCKED user, LOGOUT, LOGOUT_UNKNOWN. */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	public AuthServer(boolean ssl) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		server = ssl ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
		if (ssl) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		}
		server.createContext("/user.cgi", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				login(exchange);
			}
		});
		server.createContext("/logout.cgi", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				logout(exchange);
			}
		});
		server.start();
	}

	/** The TLS context of the stand-ins' certificate (profile.vpn-provider.example and 127.0.0.1). */
	public static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEY_STORE);
		try {
			keys.load(in, KEY_STORE_PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	public AuthServer user(String name, String password) {
		users.put(name, password);
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String user = String.valueOf(form.get("username"));
		int failed = failures.getOrDefault(user, 0);
		String page;
		if (failed >= 5) {
			events.add("LOCKED " + user);
			page = failure(LOCKED);
		} else if (users.containsKey(user) && users.get(user).equals(form.get("password"))) {
			failures.remove(user);
			byte[] id = new byte[16];
			new SecureRandom().nextBytes(id);
			String session = new java.math.BigInteger(1, id).toString(16);
			sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			events.add("LOGIN " + user);
			page = "<html><body>\n<a href=\"logout.cgi\">로그아웃</a>\n</body></html>\n";
		} else {
			failures.put(user, failed + 1);
			events.add("FAILED " + user);
			page = failure(failed + 1 >= 5 ? LOCKED : "아이디 또는 비밀번호가 올바르지 않습니다.(04)");
		}
		answer(exchange, page);
	}

	private String failure(String message) {
		return "<html><head><script>\nalert('" + message + "');\nvar resetPassUrl = \"http://127.0.0.1:" + port()
				+ "/reset.cgi\";\n</script></head></html>\n";
	}

	private void logout(HttpExchange exchange) throws IOException {
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		String page = "<html><body>\n세션이 없습니다.\n</body></html>\n";
		for (String cookie : cookies.split(";\\s*")) {
			if (cookie.startsWith("session=") && sessions.remove(cookie.substring(8))) {
				page = "<html><body>\n<a href=\"user.cgi\">로그인</a>\n</body></html>\n";
			}
		}
		events.add(page.contains("user.cgi") ? "LOGOUT" : "LOGOUT_UNKNOWN");
		answer(exchange, page);
	}

	private static void answer(HttpExchange exchange, String page) throws IOException {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
