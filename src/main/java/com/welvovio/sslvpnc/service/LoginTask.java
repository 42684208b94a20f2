/*
 * Posts a username and password as a UTF-8 form to /user.cgi on the given host and port, over
 * HTTPS or plain HTTP as VpnSettings chooses. It then hands the response body and the cookies the
 * server set to the service's handleLoginResponse. It does its work in run on whatever thread
 * executes it. The connection manager is built per call and shut down in finally. The service is
 * called even when the request fails, with whatever text and cookies were collected.
 */
package com.welvovio.sslvpnc.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.welvovio.sslvpnc.util.VpnSettings;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class LoginTask implements Runnable {
    private String host;
    private int port;
    private byte[] username;
    private byte[] password;
    DcubeVpnService vpnService = null;

    private LoginTask() {

    }

    public LoginTask(String host, int port, byte[] user, byte[] pass, DcubeVpnService vpnService) {
        this.host = host;
        this.port = port;
        username = user;
        password = pass;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        String loginResponse = "";
        List<Cookie> cookies = null;
        ClientConnectionManager cm = null;

        try {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Connect and read each give up after 30 seconds, turning a silent server into an
            // exception that is caught below.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            HttpConnectionParams.setSocketBufferSize(params, 2621400);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // Redirects are not followed, so a redirect reply reaches the handler as that reply's
            // own body and cookies.
            HttpClientParams.setRedirecting(params, false);
            // Without Expect: 100-continue, the form body goes out with the headers instead of
            // waiting for an interim reply.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            String loginUrl;
            if (VpnSettings.isUseSsl()) {
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                // The browser-compatible verifier lets a wildcard certificate name match any depth
                // of subdomain of the host.
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", sslSocketFactory, port));
                loginUrl = "https://" + host + ":" + String.valueOf(port) + "/user.cgi";
            } else {
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
                loginUrl = "http://" + host + ":" + String.valueOf(port) + "/user.cgi";
            }
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            HttpClient client = new DefaultHttpClient(cm, params);
            HttpPost httpPost = new HttpPost(loginUrl);
            List<NameValuePair> post = new ArrayList<NameValuePair>(2);
            // The credential bytes are decoded as UTF-8 before being form-encoded.
            post.add(new BasicNameValuePair("username", new String(username, "UTF-8")));
            post.add(new BasicNameValuePair("password", new String(password, "UTF-8")));
            httpPost.setEntity(new UrlEncodedFormEntity(post));
            HttpResponse response = client.execute(httpPost);
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
            String input;
            // Cookies come from the client's store, which was filled from Set-Cookie headers when
            // the response arrived.
            cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
            while ((input = br.readLine()) != null) {
                // Each line loses its original terminator and gets a newline appended, so
                // non-empty text always ends with one.
                loginResponse += input + "\n";
            }
            br.close();
            post.set(0, new BasicNameValuePair("username", ""));
            post.set(0, new BasicNameValuePair("password", ""));
            post.clear();
            httpPost.setEntity(new UrlEncodedFormEntity(post));
            System.gc();

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cm != null) {
                cm.shutdown();
            }
        }
        // Reached on success and failure alike; after an exception the text may be empty and the
        // cookies null.
        vpnService.handleLoginResponse(loginResponse, cookies);
    }
}
