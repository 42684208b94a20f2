/*
 * Runs whole VPN sessions: the Phone signs in to AuthServer, enrols with Gateway, takes a DHCP
 * lease and opens a tunnel seen through PhoneVpnBuilderShadow. The tests then check routing, echo
 * traffic, disconnection, refusal counting, frame handling and app links. start builds the servers
 * and stored settings before the login screen opens, and the before and after steps clear the last
 * tunnel and take a live session down so tests never share state.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.welvovio.sslvpnc.stubs.AuthServer;
import com.welvovio.sslvpnc.stubs.Gateway;
import com.welvovio.sslvpnc.stubs.Phone;
import com.welvovio.sslvpnc.stubs.PhoneVpnBuilderShadow;
import com.welvovio.sslvpnc.service.IRemoteService;
import com.welvovio.sslvpnc.service.IRemoteServiceCallback;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private static final String USER = "010-1234-5678";
	private Gateway gateway;
	private AuthServer auth;
	private Phone phone;

	/**
	 * ssl sets both whether AuthServer uses SSL and what configure stores, so the two always
	 * agree.
	 */
	private void start(boolean ssl) throws Exception {
		gateway = new Gateway(256, 128);
		auth = new AuthServer(ssl).user(USER, "secret");
		phone = new Phone("45008");
		phone.configure(gateway, auth, ssl);
		phone.open(null);
	}

	@Before
	public void noSession() {
		// last is static, so it is cleared before each test to avoid reading a tunnel left by an
		// earlier one.
		PhoneVpnBuilderShadow.last = null;
	}

	@After
	public void endSession() throws Exception {
		// Only a live session is disconnected, and the servers close after it is down.
		if (phone != null && phone.connected()) {
			phone.disconnect();
			phone.waitFor(phone::disconnected, 20000);
		}
		// gateway is null when a test fails before start, and auth is made alongside it.
		if (gateway != null) {
			gateway.close();
			auth.close();
		}
	}

	private void connect() throws Exception {
		phone.connect("secret");
		// phone.screen() serves as the failure message and shows what the screen held.
		assertTrue(phone.screen(), phone.waitFor(phone::connected, 20000));
	}

	@Test
	public void connectsThroughGatewayAndSignsIn() throws Exception {
		start(true);
		connect();

		// The connect button now shows the disconnect label, and button3 becomes usable.
		assertEquals("해제", phone.text(R.id.button1));
		assertTrue(phone.controller.get().findViewById(R.id.button3).isEnabled());
		PhoneVpnBuilderShadow.Tun tun = PhoneVpnBuilderShadow.last;
		// The tunnel address is the gateway's leased address with a /24 prefix, and the third
		// route is a single-host /32.
		assertEquals(InetAddress.getByAddress(gateway.lease()).getHostAddress() + "/24", tun.address);
		assertEquals(List.of("192.0.2.53"), tun.dnsServers);
		assertEquals(List.of("198.51.100.0/24", "203.0.113.128/25", "127.0.0.1/32"), tun.routes);
		assertTrue(auth.events.contains("LOGIN " + USER));
		// The gateway received the four bytes spelled by the stored hex key 1a2b3c4d, and the MAC
		// it saw is the first six identifier bytes.
		assertArrayEquals(new byte[] { 0x1a, 0x2b, 0x3c, 0x4d }, gateway.enrolledKey);
		assertArrayEquals(VpnSettings.hexToBytes(VpnSettings.getDeviceIdentifier().substring(0, 12)), gateway.clientMac);
	}

	@Test
	public void echoRequestThroughTunnelComesBackAsReply() throws Exception {
		start(false);
		connect();
		byte[] leased = gateway.lease();
		// 20 bytes of IPv4 header plus 12 of ICMP: 8 bytes of header and 4 of ping.
		ByteBuffer request = ByteBuffer.allocate(20 + 12);
		// 0x45 is IPv4 with a five-word header; total length 32, identification 7, no flags.
		request.put((byte) 0x45).put((byte) 0).putShort((short) 32).putShort((short) 7).putShort((short) 0);
		// TTL 64 and protocol 1 (ICMP), with the checksum left at zero, from the leased address to
		// Gateway.ADDRESS.
		request.put((byte) 64).put((byte) 1).putShort((short) 0).put(leased).put(Gateway.ADDRESS);
		// Type 8 echo request, code 0, a zero checksum, identifier 0x1234 and sequence 1, then the
		// payload.
		request.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) 0x1234).putShort((short) 1).put("ping".getBytes("US-ASCII"));
		byte[] packet = request.array();
		// Each checksum is summed while its own field is still zero and then written in: ICMP at
		// 22 over bytes 20 to 31, the header's at 10 over bytes 0 to 19.
		request.putShort(22, (short) Gateway.checksum(Arrays.copyOfRange(packet, 20, 32)));
		request.putShort(10, (short) Gateway.checksum(Arrays.copyOf(packet, 20)));

		PhoneVpnBuilderShadow.Tun tun = PhoneVpnBuilderShadow.last;
		// Writing to the tunnel's network side hands the packet to the client as if an app had
		// sent it.
		tun.network.write(ByteBuffer.wrap(packet));
		// A ten-second timeout makes a missing reply fail the test instead of hanging it.
		tun.network.socket().setSoTimeout(10000);
		DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
		tun.network.socket().receive(reply);
		byte[] ip = Arrays.copyOf(reply.getData(), reply.getLength());

		// The reply is a valid 32-byte ICMP packet with source and destination swapped and type 0
		// for echo reply; its identifier, sequence and payload at 24 to 31 are copied from the
		// request.
		assertEquals(32, ip.length);
		assertEquals(0, Gateway.checksum(Arrays.copyOf(ip, 20)));
		assertEquals(1, ip[9]);
		assertArrayEquals(Gateway.ADDRESS, Arrays.copyOfRange(ip, 12, 16));
		assertArrayEquals(leased, Arrays.copyOfRange(ip, 16, 20));
		assertEquals(0, ip[20]);
		assertEquals(0, Gateway.checksum(Arrays.copyOfRange(ip, 20, 32)));
		assertArrayEquals(Arrays.copyOfRange(packet, 24, 32), Arrays.copyOfRange(ip, 24, 32));
	}

	@Test
	public void disconnectSignsOutReleasesLeaseAndClosesTunnel() throws Exception {
		start(false);
		connect();
		// "아니오" keeps the session, and "해제" stays usable
		phone.controller.get().findViewById(R.id.button1).performClick();
		phone.idle();
		// BUTTON_NEGATIVE answers the confirm dialog with no.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.idle();
		assertTrue(phone.screen(), phone.connected());
		// a listener that has unregistered hears no more status
		List<Long> heard = new CopyOnWriteArrayList<Long>();
		// Binding the service directly yields the remote interface that a listener registers with.
		IRemoteService binder = IRemoteService.IRemoteServiceStub.asInterface(phone.service.onBind(null));
		IRemoteServiceCallback listener = new IRemoteServiceCallback.IRemoteServiceCallbackStub() {
			public void onStatusChanged(long status) {
				heard.add(status);
			}
		};
		binder.registerCallback(listener);
		// The listener is unregistered before the disconnect, so every later status change must
		// skip it.
		binder.unregisterCallback(listener);
		phone.disconnect();

		assertTrue(phone.screen(), phone.waitFor(phone::disconnected, 20000));
		// Disconnecting signs out of AuthServer, sends DISCONNECT, releases the lease, and makes
		// the password field and button2 usable again.
		assertTrue(auth.events.contains("LOGOUT"));
		assertTrue(phone.waitFor(() -> gateway.saw("DISCONNECT"), 5000));
		assertTrue(gateway.saw("RELEASE"));
		assertEquals(null, gateway.lease());
		assertTrue(phone.controller.get().findViewById(R.id.editText2).isEnabled());
		assertTrue(phone.controller.get().findViewById(R.id.button2).isEnabled());
		assertEquals(List.of(), heard);
	}

	@Test
	public void gatewayThatOffersNoAddressGetsADisconnect() throws Exception {
		start(false);
		// With offering off, the gateway never answers DHCP discovers.
		gateway.offering = false;
		phone.connect("secret");
		assertTrue(phone.waitFor(() -> gateway.saw("DISCOVER"), 10000));
		// the DHCP retries run out, and the session ends with a DISCONNECT header
		assertTrue(phone.screen(), phone.waitFor(phone::disconnected, 40000));
		// The gateway's event list becomes the failure message if DISCONNECT never arrives.
		assertTrue(gateway.events.toString(), phone.waitFor(() -> gateway.saw("DISCONNECT"), 5000));
	}

	private void failSignIn() throws Exception {
		phone.connect("wrong");
		// Waiting to leave the disconnected state first stops the next wait from passing at once
		// on the starting state.
		assertTrue(phone.waitFor(() -> !phone.disconnected(), 5000));
		assertTrue(phone.screen(), phone.waitFor(phone::disconnected, 30000));
	}

	@Test
	public void wrongPasswordIsShownCountedAndBlocksAfterFiveTries() throws Exception {
		start(false);
		failSignIn();
		// AuthServer's code (04) shows with its reset link, and no help text.
		assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.(04)", phone.text(R.id.errorMsg1));
		assertEquals("http://127.0.0.1:" + auth.port() + "/reset.cgi", phone.text(R.id.errorMsg2));
		assertEquals("", phone.text(R.id.errorMsg3));

		for (int i = 2; i <= 5; i++) {
			failSignIn();
		}
		// the fifth failure locks the account
		assertEquals("로그인 실패횟수초과로 계정이 비활성화 되었습니다.\n귀사의 담당자에게 문의하여 계정을 활성화 하십시오.", phone.text(R.id.errorMsg1));
		assertTrue(phone.text(R.id.errorMsg3).startsWith("1500-0000 로 전화 연결 후"));

		phone.connect("secret");
		assertEquals("로그인 연속 실패로 인해 5분간 접속제한 됩니다.", shadowMessage());
		// The sixth try is blocked on the phone, so AuthServer saw only five attempts.
		assertEquals(5, auth.events.size());
	}

	private static String shadowMessage() {
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void splitAndJoinedFramesAndKeepAlivesHoldTheSession() throws Exception {
		start(false);
		// The gateway splits frames across reads and joins several into one, so the client must
		// reframe in both directions.
		gateway.splitFrames = true;
		gateway.joinFrames = true;
		connect();

		// The session sends ARP and, within ten seconds, a keep-alive.
		assertTrue(gateway.saw("ARP"));
		assertTrue(phone.waitFor(() -> gateway.saw("KEEP_ALIVE"), 10000));
		// A condition that is never true simply waits half a second before the session is checked
		// to be still up.
		phone.waitFor(() -> false, 500);
		assertTrue(phone.connected());
	}

	@Test
	public void appLinkConnectsAndDisconnects() throws Exception {
		start(false);
		// The query parameters carry the action, user id and password.
		phone.link("sslvpnc://login?action=connect&userid=" + USER + "&password=secret");
		assertTrue(phone.screen(), phone.waitFor(phone::connected, 20000));

		// A disconnect link with an empty password still ends the session and signs out.
		phone.link("sslvpnc://login?action=disconnect&userid=" + USER + "&password=");
		assertTrue(phone.screen(), phone.waitFor(phone::disconnected, 20000));
		assertTrue(auth.events.contains("LOGOUT"));
	}
}
