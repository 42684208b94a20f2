/*
 * Runs as a Robolectric JUnit test; each link is opened only after the screen settles from the one
 * before, and the servers close in finally even when the app fails.
 */
package com.welvovio.sslvpnc.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the VPN gateway, auth and profile stand-ins and the app on the phone stand-in; the
 * profile that the app fetches at sign-in points it at the gateway and auth stand-ins. Prints the
 * status toasts as they come and what the login screen shows.
 * Run it with the README's start command; -Dlink=... opens app links
 * (?action=connect|disconnect&userid=&password=), several separated by spaces, one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		Gateway gateway = new Gateway(256, 128);
		AuthServer auth = new AuthServer(false).user("010-1234-5678", "secret");
		ProfileServer profiles = new ProfileServer().pointingAt(gateway, auth, false, "aes256", "aes128").user("010-1234-5678", "secret");
		try {
			Phone phone = new Phone("45008").printing();
			String[] links = System.getProperty("link", "").trim().split("\\s+");
			phone.open(links[0].isEmpty() ? null : links[0]);
			settle(phone);
			for (int i = 1; i < links.length; i++) {
				phone.link(links[i]);
				settle(phone);
			}
		} finally {
			profiles.close();
			gateway.close();
			auth.close();
		}
	}

	/** Waits for the screen to reach a connected or disconnected state, then prints it. */
	private static void settle(Phone phone) throws InterruptedException {
		phone.waitFor(() -> false, 1000);
		phone.waitFor(() -> phone.connected() || phone.disconnected(), 30000);
		System.out.print(phone.screen());
	}
}
