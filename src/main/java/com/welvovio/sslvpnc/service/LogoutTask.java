/*
 * Posts an empty form to /logout.cgi on the given host and port, over HTTPS or HTTP as VpnSettings
 * chooses. The request carries either the cookies kept from login or a single username cookie
 * built from stored settings. The response body is collected and always passed to the service's
 * handleLogoutResponse, and it is empty if the request failed. The per-call connection manager is
 * shut down in finally either way.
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
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class LogoutTask implements Runnable {
    private String host;
    private int port;
    DcubeVpnService vpnService = null;
    private List<Cookie> cookies;
    
    private LogoutTask() {
        
    }
    
    public LogoutTask(String host, int port, List<Cookie> cookie, DcubeVpnService vpnService) {
        this.host = host;
        this.port = port;
        this.vpnService = vpnService;
        cookies = cookie;
    }
    
    @Override
    public void run() {
        HttpResponse response;
        String logoutResponse = "";
        ClientConnectionManager cm = null;
        
        try {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // Connect and read each time out after 30 seconds. The resulting exception is caught
            // below, and logout still reports back to the service.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            HttpConnectionParams.setSocketBufferSize(params, 2621400);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // Redirect replies are returned as they are rather than followed.
            HttpClientParams.setRedirecting(params, false);
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            String logoutUrl;
            if (VpnSettings.isUseSsl()) {
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                // Browser-compatible verification lets a wildcard certificate name match any
                // subdomain depth of the host.
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", sslSocketFactory, port));
                logoutUrl = "https://" + host + ":" + String.valueOf(port) + "/logout.cgi";
            } else {
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
                logoutUrl = "http://" + host + ":" + String.valueOf(port) + "/logout.cgi";
            }
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            
            HttpClient client = new DefaultHttpClient(cm, params);
            
            // Login cookies are copied into this new client's store so the logout request carries
            // the same cookies the login reply set.
            if (cookies != null) {
                for(Cookie cookie : cookies){
                    ((AbstractHttpClient) client).getCookieStore().addCookie(cookie);
                }
            } else {
                // With no saved cookies, a cookie named username holding the decrypted userid
                // setting is scoped to the host and path / so that it is sent with the logout
                // request.
                BasicClientCookie cookie = new BasicClientCookie("username", VpnSettings.getDecryptedPref("userid"));
                cookie.setDomain(host);
                cookie.setPath("/");
                ((AbstractHttpClient) client).getCookieStore().addCookie(cookie);
            }

            HttpPost httpPost = new HttpPost(logoutUrl);
            // An empty list still produces a form entity, so the POST has an empty url-encoded
            // body.
            List<NameValuePair> post = new ArrayList<NameValuePair>(0);
            httpPost.setEntity(new UrlEncodedFormEntity(post));
            response = client.execute(httpPost);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader((response.getEntity().getContent())));
            
            String input;
            while ((input = br.readLine()) != null) {
                // Lines are rejoined with a newline after each, which drops the original
                // terminators.
                logoutResponse += input + "\n";
            }
            br.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cm != null) {
                cm.shutdown();
            }
        }
        // Called whether or not the request succeeded.
        vpnService.handleLogoutResponse(logoutResponse);
    }
}
