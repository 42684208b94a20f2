/*
 * Drives sign-in through ProfileServer, which returns connection settings before the VPN session
 * starts, with Gateway and AuthServer behind it. Each test builds a fresh phone and, when needed,
 * the profile server, then checks what VpnSettings holds, what the profile server received and
 * which messages the screen shows. Teardown ends a live session before the servers close.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvovio.sslvpnc.a.CipherType;
import com.welvovio.sslvpnc.a.KeySize;
import com.welvovio.sslvpnc.stubs.AuthServer;
import com.welvovio.sslvpnc.stubs.Gateway;
import com.welvovio.sslvpnc.stubs.Phone;
import com.welvovio.sslvpnc.stubs.ProfileServer;
import com.welvovio.sslvpnc.util.VpnSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private static final String USER = "010-1234-5678";
	private static final String PHONE_LINE = "1500-0000 로 전화 연결 후 음성 안내에 따라 3번, 3번, 2번을 선택. 상담원에게 Mobile VPN 가입 고객임을 알려주시면 빠른 응대가 가능합니다.";
	private Gateway gateway;
	private AuthServer auth;
	private ProfileServer profiles;
	private Phone phone;

	@Before
	public void standIns() throws Exception {
		gateway = new Gateway(256, 128);
		// AuthServer runs without SSL and knows one user and password.
		auth = new AuthServer(false).user(USER, "secret");
		phone = new Phone("45008");
	}

	private void profileServer() throws Exception {
		// Hands out the gateway and auth ports with SSL off, aes256 for encryption and seed for
		// transport, and accepts the same user and password.
		profiles = new ProfileServer().pointingAt(gateway, auth, false, "aes256", "seed").user(USER, "secret");
	}

	@After
	public void close() throws Exception {
		// controller is checked before connected() because a test that fails before open leaves it
		// null.
		if (phone.controller != null && phone.connected()) {
			phone.disconnect();
			phone.waitFor(phone::disconnected, 20000);
		}
		// profiles exists only in tests that called profileServer.
		if (profiles != null) {
			profiles.close();
		}
		gateway.close();
		auth.close();
	}

	private boolean shows(int id, String text) throws InterruptedException {
		// Polls the view's text for up to 20 seconds, since replies arrive on other threads.
		return phone.waitFor(() -> phone.text(id).equals(text), 20000);
	}

	@Test
	public void newPhoneGetsProfileAppliedThenConnects() throws Exception {
		profileServer();
		phone.open(null);
		phone.connect("secret");
		assertTrue(phone.screen(), phone.waitFor(phone::connected, 30000));

		// With no version stored the request asks for v0.0, and the full profile is applied.
		JSONObject request = profiles.requests.get(0);
		assertEquals(USER, request.getString("hp"));
		assertEquals("secret", request.getString("pwd"));
		assertEquals("v0.0", request.getString("profileVersion"));
		// The profile's server address, ports and key are written into VpnSettings.
		assertEquals("127.0.0.1", VpnSettings.getVpnServerAddr());
		assertEquals(String.valueOf(gateway.port()), VpnSettings.getVpnServerAddrPort());
		assertEquals(String.valueOf(auth.port()), VpnSettings.getAuthServerAddrPort());
		assertEquals("1a2b3c4d", VpnSettings.getVpnKey());
		assertFalse(VpnSettings.isUseSsl());
		// aes256 becomes AES with KEY_256, and seed becomes SEED for transport.
		assertEquals(CipherType.AES, VpnSettings.getEncryptionCipherType());
		assertEquals(KeySize.KEY_256, VpnSettings.getEncryptionKeySpec());
		assertEquals(CipherType.SEED, VpnSettings.getTransportCipherType());
		assertEquals("128 bits", VpnSettings.getTransportKeySize());
		// Retry count, interval and timeout arrive as display strings, and version 1.2 is stored
		// so the next request can report it.
		assertEquals("무제한", VpnSettings.getRetryCount());
		assertEquals("10초", VpnSettings.getTimeInterval());
		assertEquals("0", VpnSettings.getTimeout());
		assertEquals("1.2", VpnSettings.getDecryptedPref("version"));
		assertTrue(auth.events.contains("LOGIN " + USER));
	}

	@Test
	public void currentProfileKeepsStoredSettingsAndConnects() throws Exception {
		profileServer();
		// configure stores working settings, and version 1.2 is stored as well, so the request
		// reports v1.2 and the settings already stored are kept: the retry text differs from the
		// profile's and transport stays AES rather than SEED.
		phone.configure(gateway, auth, false);
		VpnSettings.putSecurePref("version", "1.2", false);
		phone.open(null);
		phone.connect("secret");
		assertTrue(phone.screen(), phone.waitFor(phone::connected, 30000));

		assertEquals("v1.2", profiles.requests.get(0).getString("profileVersion"));
		assertEquals("재접속안함", VpnSettings.getRetryCount());
		assertEquals(CipherType.AES, VpnSettings.getTransportCipherType());
	}

	@Test
	public void wrongPasswordAndUnknownNumberAreShown() throws Exception {
		profileServer();
		phone.open(null);
		phone.connect("wrong");
		// The profile server refuses a wrong password itself: the reset link animates in, the
		// connect button works again and the gateway never sees an enrolment.
		assertTrue(shows(R.id.errorMsg1, "비밀번호가 올바르지 않습니다."));
		assertEquals(ProfileServer.RESET_URL, phone.text(R.id.errorMsg2));
		assertNotNull(phone.controller.get().findViewById(R.id.errorMsg2).getAnimation());
		assertTrue(phone.controller.get().findViewById(R.id.button1).isEnabled());
		assertFalse(gateway.saw("ENROLL"));

		// An app link with an unknown number gets a different refusal, with code (01).
		phone.link("sslvpnc://login?action=connect&userid=010-9999-0000&password=secret");
		assertTrue(shows(R.id.errorMsg1, "인증 실패. 사용 권한이 없습니다.(01)"));
	}

	@Test
	public void lockedUserIsShownCountedAndBlocked() throws Exception {
		profileServer();
		// A locked account is reported the same way on each of five tries, with the help text in
		// errorMsg3.
		profiles.lock(USER);
		phone.open(null);
		for (int i = 1; i <= 5; i++) {
			phone.connect("secret");
			assertTrue(shows(R.id.errorMsg3, PHONE_LINE));
			assertEquals("계정이 잠겼습니다. 관리자에게 문의하십시오.", phone.text(R.id.errorMsg1));
			assertEquals(ProfileServer.RESET_URL, phone.text(R.id.errorMsg2));
			assertTrue(phone.controller.get().findViewById(R.id.button1).isEnabled());
		}
		// The sixth try is blocked on the phone with an alert, so the profile server still counts
		// five requests.
		phone.connect("secret");
		assertEquals("로그인 연속 실패로 인해 5분간 접속제한 됩니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, profiles.requests.size());
	}

	@Test
	public void unreachableProfileServerWithoutSettingsShowsNetworkNotice() throws Exception {
		// No profile server was made, so it cannot be reached; with nothing stored the network
		// notice shows and no enrolment is attempted.
		phone.open(null);
		phone.connect("secret");
		assertTrue(shows(R.id.errorMsg1, "접속 실패. 네트워크 상태를 확인하여 주십시오."));
		assertTrue(phone.controller.get().findViewById(R.id.button1).isEnabled());
		assertFalse(gateway.saw("ENROLL"));
	}

	@Test
	public void unreachableProfileServerWithStoredSettingsConnects() throws Exception {
		// With settings stored, sign-in falls back on them when the profile server cannot be
		// reached, given a longer 40 second wait.
		phone.configure(gateway, auth, false);
		phone.open(null);
		phone.connect("secret");
		assertTrue(phone.screen(), phone.waitFor(phone::connected, 40000));
	}
}
