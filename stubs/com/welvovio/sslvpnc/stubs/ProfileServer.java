/*
 * Serves one HTTPS context. Its handler parses the posted JSON, records it in requests and answers
 * 200 with JSON. A body that is not valid JSON, or that lacks hp, gets 400 with no body.
 */
package com.welvovio.sslvpnc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the profile server: HTTPS (stubs/standin.p12) on port 443 of this machine for
 * https://profile.vpn-provider.example/profile/rest/profiledeploy.do; the test JVM's hosts file
 * maps the name to 127.0.0.1. It reads the JSON that LoginActivity.attemptLogin posts (hp, pwd,
 * agentName, profileVersion) and answers from its own users and current profile: errCode "00"
 * with profileDesc when the phone's profile is older, "11" when the phone has the current one,
 * "04" for a wrong password and "07" for a locked user (both with codeMsg and url), "01" for a
 * number it does not know. Every answer carries the server's profileVersion.
 */
public class ProfileServer implements Closeable {
	public static final String PATH = "/profile/rest/profiledeploy.do";
	public static final String RESET_URL = "https://profile.vpn-provider.example/reset";

	private final HttpsServer server;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Set<String> locked = ConcurrentHashMap.newKeySet();
	/** The requests it received, as posted. */
	public final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();
	public volatile String version = "v1.2";
	public final JSONObject profile = new JSONObject();

	public ProfileServer() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(AuthServer.sslContext()));
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange, deploy(read(exchange.getRequestBody())));
				} catch (JSONException e) {
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
				}
			}
		});
		server.start();
	}

	/** A profile that points at the gateway and auth stand-ins. */
	public ProfileServer pointingAt(Gateway gateway, AuthServer auth, boolean ssl, String phase1, String phase2) throws JSONException {
		profile.put("vpn_server", "127.0.0.1").put("vpn_port", String.valueOf(gateway.port()));
		profile.put("auth_server", "127.0.0.1").put("auth_port", String.valueOf(auth.port()));
		profile.put("auth_ssl", ssl ? "yes" : "no").put("vpn_key", "1a2b3c4d");
		profile.put("phase1_enc", phase1).put("phase1_hash", "sha1").put("phase2_enc", phase2).put("phase2_hash", "sha1");
		return this;
	}

	public ProfileServer user(String phone, String password) {
		users.put(phone, password);
		return this;
	}

	public ProfileServer lock(String phone) {
		locked.add(phone);
		return this;
	}

	public void close() {
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}

	private JSONObject deploy(String body) throws JSONException {
		JSONObject request = new JSONObject(body);
		requests.add(request);
		String phone = request.getString("hp");
		JSONObject answer = new JSONObject().put("profileVersion", version);
		if (!users.containsKey(phone)) {
			return answer.put("errCode", "01");
		}
		if (locked.contains(phone)) {
			return answer.put("errCode", "07").put("codeMsg", "계정이 잠겼습니다. 관리자에게 문의하십시오.").put("url", RESET_URL);
		}
		if (!users.get(phone).equals(request.getString("pwd"))) {
			return answer.put("errCode", "04").put("codeMsg", "비밀번호가 올바르지 않습니다.").put("url", RESET_URL);
		}
		double phoneVersion = Double.parseDouble(request.getString("profileVersion").substring(1));
		if (phoneVersion < Double.parseDouble(version.substring(1))) {
			return answer.put("errCode", "00").put("profileDesc", profile);
		}
		return answer.put("errCode", "11");
	}

	private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
