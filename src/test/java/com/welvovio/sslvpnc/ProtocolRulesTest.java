/*
 * Checks the wire formats the client builds and reads: ControlHeader packing, DHCP message layout
 * and options, UDP port reading, IPv4 header checksums, and the hex, CRC, address and key helpers
 * in VpnSettings. The tests are pure byte comparisons except the last, which opens a Phone so that
 * preferences and device identity are available.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.welvovio.sslvpnc.a.NoticeOp;
import com.welvovio.sslvpnc.a.PacketType;
import com.welvovio.sslvpnc.a.SessionOp;
import com.welvovio.sslvpnc.c.ControlHeader;
import com.welvovio.sslvpnc.e.DhcpMessage;
import com.welvovio.sslvpnc.e.Ipv4Header;
import com.welvovio.sslvpnc.e.UdpHeader;
import com.welvovio.sslvpnc.stubs.Phone;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

	@Test
	public void controlHeaderPacksTypeNibblesLengthAndBody() {
		byte[] mac = { 1, 2, 3, 4 };
		byte[] key = { 5, 6, 7, 8 };
		// The body is the MAC followed by the key, zero-filled to 16 bytes.
		ControlHeader enroll = new ControlHeader(PacketType.ENROLL, SessionOp.ENROLL, mac, key);
		// length is a public field set before serialize, not a constructor argument.
		enroll.length = 594;
		byte[] wire = enroll.serialize();

		// Four header bytes plus the 16-byte body make 20.
		assertEquals(20, wire.length);
		// ENROLL 3 and op 1 pack as 0x31.
		assertEquals((byte) (PacketType.ENROLL.getValue() << 4 | SessionOp.ENROLL.getValue()), wire[0]);
		// A length of 594 is written big-endian at bytes 2 and 3 as 0x0252.
		assertArrayEquals(new byte[] { 0x02, 0x52 }, Arrays.copyOfRange(wire, 2, 4));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0 }, enroll.getBody());

		// Parsing reads both nibbles, reads the length back as 594 and puts the body into
		// clientId.
		ControlHeader parsed = new ControlHeader(wire);
		assertEquals(PacketType.ENROLL.getValue(), parsed.highNibble);
		assertEquals(SessionOp.ENROLL.getValue(), parsed.lowNibble);
		assertEquals(594, parsed.length);
		assertArrayEquals(enroll.getBody(), parsed.clientId);

		byte[] body = new byte[16];
		Arrays.fill(body, (byte) 0xab);
		// serialize(body) keeps the same header bytes but puts the given 16 bytes at offsets 4 to
		// 19.
		byte[] withBody = enroll.serialize(body);
		assertEquals(wire[0], withBody[0]);
		assertArrayEquals(body, Arrays.copyOfRange(withBody, 4, 20));

		// The three-argument form takes a single address, placed in the first four body bytes.
		ControlHeader notice = new ControlHeader(PacketType.ADDRESS, NoticeOp.ADDRESS, new byte[] { (byte) 192, 0, 2, 10 });
		ControlHeader noticeParsed = new ControlHeader(notice.serialize());
		assertEquals(PacketType.ADDRESS.getValue(), noticeParsed.highNibble);
		assertEquals(NoticeOp.ADDRESS.getValue(), noticeParsed.lowNibble);
		assertArrayEquals(new byte[] { (byte) 192, 0, 2, 10 }, Arrays.copyOf(noticeParsed.clientId, 4));

		// the high nibble is taken unsigned: 0xF8 is type 15, op 8
		ControlHeader high = new ControlHeader(new byte[] { (byte) 0xf8, 0, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		assertEquals(15, high.highNibble);
		assertEquals(8, high.lowNibble);
	}

	@Test
	public void dhcpMessageWritesAndParsesOptions() {
		DhcpMessage offer = new DhcpMessage();
		offer.setOpCode((byte) 2);
		offer.setTransactionId(0x12345678);
		offer.setYourIp(new byte[] { (byte) 192, 0, 2, 10 });
		offer.setClientHwAddr(new byte[] { (byte) 0xca, (byte) 0xfe, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Option 53 is the DHCP message type, where value 2 marks an offer.
		offer.addOption(53, new byte[] { 2 });
		offer.addOption(249, new byte[] { 24, (byte) 198, 51, 100, (byte) 192, 0, 2, 1 });
		byte[] bytes = offer.toBytes();

		// The message is written as 548 bytes: 236 fixed, a 4-byte magic cookie at 236 to 239,
		// then the options and padding.
		assertEquals(548, bytes.length);
		// 99, 130, 83, 99 is the DHCP magic cookie.
		assertArrayEquals(new byte[] { 99, (byte) 130, 83, 99 }, Arrays.copyOfRange(bytes, 236, 240));

		DhcpMessage parsed = new DhcpMessage(bytes);
		assertArrayEquals(new byte[] { (byte) 192, 0, 2, 10 }, parsed.getYourIp());
		assertArrayEquals(new byte[] { 2 }, parsed.getOption(53));
		assertArrayEquals(new byte[] { 24, (byte) 198, 51, 100, (byte) 192, 0, 2, 1 }, parsed.getOption(249));
		// An option that was never added reads as null, and so does one that has been removed.
		assertNull(parsed.getOption(6));
		parsed.removeOption(53);
		assertNull(parsed.getOption(53));

		// an option whose length runs past the end is dropped, not read out of bounds
		byte[] cut = Arrays.copyOf(bytes, 236 + 8);
		cut[240] = 6;
		cut[241] = 8;
		// The cut copy is 244 bytes; option 6 claims 8 bytes from offset 242, which would need
		// 250, so it is skipped.
		assertNull(new DhcpMessage(cut).getOption(6));

		// a pad byte (0) between options has no length byte
		byte[] padded = Arrays.copyOf(bytes, 548);
		Arrays.fill(padded, 240, 548, (byte) 0);
		System.arraycopy(new byte[] { 53, 1, 2, 0, 6, 4, (byte) 192, 0, 2, 53, (byte) 255 }, 0, padded, 240, 11);
		// Reading goes 53 with length 1, then the pad, then 6 with length 4, up to the 255 end
		// marker.
		DhcpMessage withPad = new DhcpMessage(padded);
		assertArrayEquals(new byte[] { 2 }, withPad.getOption(53));
		assertArrayEquals(new byte[] { (byte) 192, 0, 2, 53 }, withPad.getOption(6));

		// a message cut inside its fixed fields is refused, not returned half filled
		assertThrows(IllegalArgumentException.class, () -> new DhcpMessage(Arrays.copyOf(bytes, 100)));

		// ports are unsigned: 0xC350 is 50000
		assertEquals(50000, new UdpHeader(new byte[] { (byte) 0xc3, 0x50, 0, 67, 0, 8, 0, 0 }).peekSourcePort());
	}

	@Test
	public void ipv4HeaderCarriesAValidChecksum() {
		Ipv4Header header = new Ipv4Header();
		header.setTotalLength((short) 576);
		header.setIdentification((short) 1);
		header.setSourceIp("0.0.0.0");
		header.setDestIp("255.255.255.255");
		byte[] bytes = header.toBytes();

		// Summing a header that holds its own checksum gives 0, the usual test of validity.
		assertEquals(0, header.computeChecksum(bytes));
		// a header written again, with another identification, is summed afresh
		header.setIdentification((short) 2);
		assertEquals(0, header.computeChecksum(header.toBytes()));
		// the textbook header 4500 0073 0000 4000 4011 .... c0a8 0001 c0a8 00c7 sums to b861
		assertEquals(0xb861, header.computeChecksum(new byte[] { 0x45, 0, 0x00, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, 0, 0, (byte) 0xc0, (byte) 0xa8, 0, 1, (byte) 0xc0, (byte) 0xa8, 0, (byte) 0xc7 }));
		// an odd length pads the last byte with zero
		assertEquals(0xffff - 0x0100, header.computeChecksum(new byte[] { 1 }));
	}

	@Test
	public void settingsHexCrcAndAddressRules() throws Exception {
		// bytesToHex writes lowercase and returns null for an empty array, while encodeHex writes
		// uppercase.
		assertEquals("0a00ff", VpnSettings.bytesToHex(new byte[] { 10, 0, (byte) 255 }));
		assertNull(VpnSettings.bytesToHex(new byte[0]));
		assertEquals("0A00FF", VpnSettings.encodeHex(new byte[] { 10, 0, (byte) 255 }));
		// hexToBytes accepts either case.
		assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe, 0x0a }, VpnSettings.hexToBytes("cafe0A"));
		// CRC32 of "123456789" is 0xCBF43926, least significant byte first
		assertArrayEquals(new byte[] { 0x26, 0x39, (byte) 0xf4, (byte) 0xcb }, VpnSettings.crc32Bytes("123456789".getBytes("US-ASCII")));
		// Dotted quads convert both ways, with 200 held as the signed byte -56.
		assertArrayEquals(new byte[] { (byte) 192, 0, 2, (byte) 200 }, VpnSettings.ipToBytes("192.0.2.200"));
		assertEquals("192.0.2.200", VpnSettings.bytesToIpAddress(new byte[] { (byte) 192, 0, 2, (byte) 200 }));
		// A single four-byte chunk comes out as the hex of its bytes in order: a, b, c, d give 61
		// 62 63 64.
		assertEquals("61626364", VpnSettings.computeChecksum("abcd"));
		// The bytes are read big-endian, so 128, 0 gives 0x8000, which as a short is -32768.
		assertEquals((short) 0x8000, VpnSettings.bytesToShort(new byte[] { (byte) 128, 0 }));
	}

	@Test
	public void vpnKeyIntervalAndDeviceIdentifierRules() {
		// Opening a Phone sets up the preferences and the IMEI that the identifier rules use.
		new Phone("45008").open(null);

		VpnSettings.putSecurePref("vpnKey", "1a2b3c4d", false);
		// 1a2b3c4d comes back unchanged, while abcd comes back as its checksum, 61626364.
		assertEquals("1a2b3c4d", VpnSettings.getVpnKey());
		VpnSettings.putSecurePref("vpnKey", "abcd", false);
		assertEquals("61626364", VpnSettings.getVpnKey());
		// three chunks whose sum carries past 32 bits: 0x16f6f6f6e, byte-reversed as 0x016f6f6f6e
		VpnSettings.putSecurePref("vpnKey", "zzzzzzzzzzzz", false);
		assertEquals("6e6f6f6f01", VpnSettings.getVpnKey());
		VpnSettings.putSecurePref("vpnKey", "", false);
		assertEquals("", VpnSettings.getVpnKey());

		// Before anything is stored the interval reads as 10 seconds; 3분 is three minutes, so 3 ×
		// 60 = 180.
		assertEquals(10, VpnSettings.getTimeIntervalSeconds());
		VpnSettings.putSecurePref("timeInterval", "3분", false);
		assertEquals(180, VpnSettings.getTimeIntervalSeconds());

		// the phone's IMEI, reversed, in hex behind CAFE
		assertEquals("CAFE" + Long.toHexString(Long.parseLong(new StringBuilder(Phone.IMEI).reverse().toString())), VpnSettings.getDeviceIdentifier());
		// The MAC's first six bytes are the identifier's first twelve hex digits.
		assertArrayEquals(VpnSettings.hexToBytes(VpnSettings.getDeviceIdentifier().substring(0, 12)), Arrays.copyOf(VpnSettings.getDeviceMacBytes(), 6));
	}
}
