package com.welvovio.sslvpnc.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the phone stand-in and prints what its login screen shows. Run it with the
 * README's start command; -Dlink=... opens an app link (?action=connect|disconnect&userid=&password=).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone("45008").printing();
		String link = System.getProperty("link", "");
		phone.open(link.isEmpty() ? null : link);
		phone.waitFor(() -> false, 2000);
		System.out.print(phone.screen());
	}
}
