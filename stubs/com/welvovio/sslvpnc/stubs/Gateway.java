package com.welvovio.sslvpnc.stubs;

import com.welvovio.sslvpnc.a.PacketType;
import com.welvovio.sslvpnc.a.SessionOp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the VPN gateway: a TCP server on 127.0.0.1 that speaks the 20-byte control header
 * protocol as DcubeVpnService, TunnelPacketPump and KeepAliveSender write and read it. Bodies are
 * AES/CFB with a zero IV and the client's zero key of the configured sizes (the native library's
 * wire format). It answers enrolment, serves DHCP inside the tunnelled Ethernet frames from a pool
 * in 192.0.2.0/24, asks for the leased address with ARP and learns the reply, answers ICMP echo
 * requests to its own address and keep-alives, and closes on DISCONNECT or end of stream.
 */
public class Gateway implements Closeable {
	public static final byte[] ADDRESS = { (byte) 192, 0, 2, 1 };
	public static final byte[] DNS = { (byte) 192, 0, 2, 53 };
	/** Option 249: 198.51.100.0/24 and 203.0.113.128/25, both through the gateway. */
	public static final byte[] ROUTES = { 24, (byte) 198, 51, 100, (byte) 192, 0, 2, 1, 25, (byte) 203, 0, 113, (byte) 128, (byte) 192, 0, 2, 1 };
	public static final int LEASE_SECONDS = 3600;
	/** The gateway's MAC is CA:FE followed by these four bytes, sent in the enrolment answer. */
	public static final byte[] MAC_TAIL = { 0x47, 0x57, 0x00, 0x01 };

	private final ServerSocket server;
	private final byte[] encryptionKey;
	private final byte[] transportKey;
	private final byte[] mac = { (byte) 0xca, (byte) 0xfe, MAC_TAIL[0], MAC_TAIL[1], MAC_TAIL[2], MAC_TAIL[3] };
	private final Map<String, byte[]> leases = new HashMap<String, byte[]>();
	private int nextHost = 10;
	private volatile Socket client;
	private OutputStream out;

	/** What the gateway saw and did, in order: ENROLL, DISCOVER, REQUEST, ACK, ARP_REQUEST, ADDRESS, ARP (the client's reply), ECHO, KEEP_ALIVE, RELEASE, DISCONNECT, CLOSED. */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	/** The client's MAC, learned from its ARP reply. */
	public volatile byte[] clientMac;
	/** The four key bytes the client enrolled with. */
	public volatile byte[] enrolledKey;
	/** Write every frame in two parts, the second a moment later. */
	public volatile boolean splitFrames;
	/** Write the DHCP ACK and the ARP request that follows it at once. */
	public volatile boolean joinFrames;
	/** Answer a DISCOVER with an OFFER; when false, the client never gets an address. */
	public volatile boolean offering = true;

	public Gateway(int encryptionBits, int transportBits) throws IOException {
		encryptionKey = new byte[encryptionBits / 8];
		transportKey = new byte[transportBits / 8];
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						serve(server.accept());
					}
				} catch (IOException closed) {
				}
			}
		}, "gateway");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		if (client != null) {
			client.close();
		}
	}

	public boolean saw(String event) {
		return events.contains(event);
	}

	/** The address leased to the client, or null. */
	public synchronized byte[] lease() {
		return leases.isEmpty() ? null : leases.values().iterator().next();
	}

	private void serve(Socket socket) {
		client = socket;
		try {
			out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[20];
			while (true) {
				in.readFully(header);
				int type = (header[0] >> 4) & 0x0f;
				int length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
				if (type == PacketType.DATA.getValue()) {
					byte[] body = new byte[length];
					in.readFully(body);
					frame(aes(Cipher.DECRYPT_MODE, transportKey, body));
				} else if (type == PacketType.ENROLL.getValue()) {
					enroll(Arrays.copyOfRange(header, 4, 20));
				} else if (type == PacketType.KEEP_ALIVE.getValue()) {
					events.add("KEEP_ALIVE");
					send(control(PacketType.HEARTBEAT.getValue(), 0, new byte[16]));
				} else if (type == PacketType.ADDRESS.getValue()) {
					events.add("ADDRESS");
				} else if (type == PacketType.DISCONNECT.getValue()) {
					events.add("DISCONNECT");
					break;
				}
			}
		} catch (IOException endOfStream) {
		} finally {
			events.add("CLOSED");
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void enroll(byte[] body) throws IOException {
		byte[] plain = aes(Cipher.DECRYPT_MODE, encryptionKey, aes(Cipher.DECRYPT_MODE, transportKey, body));
		enrolledKey = Arrays.copyOfRange(plain, 4, 8);
		events.add("ENROLL");
		byte[] answer = Arrays.copyOf(MAC_TAIL, 16);
		send(control(PacketType.ENROLL.getValue(), SessionOp.ENROLL.getValue(), aes(Cipher.ENCRYPT_MODE, transportKey, aes(Cipher.ENCRYPT_MODE, encryptionKey, answer))));
	}

	private static byte[] control(int type, int op, byte[] body) {
		byte[] header = new byte[20];
		header[0] = (byte) (type << 4 | op);
		System.arraycopy(body, 0, header, 4, 16);
		return header;
	}

	/** A DATA frame: the header with the Ethernet frame's length, then the encrypted frame. */
	private byte[] data(byte[] ethernet) {
		ByteBuffer packet = ByteBuffer.allocate(20 + ethernet.length);
		packet.put((byte) (PacketType.DATA.getValue() << 4 | 8)).put((byte) 0).putShort((short) ethernet.length);
		packet.position(20);
		packet.put(aes(Cipher.ENCRYPT_MODE, transportKey, ethernet));
		return packet.array();
	}

	private synchronized void send(byte[] bytes) throws IOException {
		if (splitFrames && bytes.length > 20) {
			int half = 20 + (bytes.length - 20) / 2;
			out.write(bytes, 0, half);
			out.flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(bytes, half, bytes.length - half);
		} else {
			out.write(bytes);
		}
		out.flush();
	}

	private void frame(byte[] ethernet) throws IOException {
		int etherType = ((ethernet[12] & 0xff) << 8) | (ethernet[13] & 0xff);
		if (etherType == 0x0806 && ethernet[21] == 2) {
			clientMac = Arrays.copyOfRange(ethernet, 22, 28);
			events.add("ARP");
		} else if (etherType == 0x0800) {
			int ihl = (ethernet[14] & 0x0f) * 4;
			int total = ((ethernet[16] & 0xff) << 8) | (ethernet[17] & 0xff);
			byte[] ip = Arrays.copyOfRange(ethernet, 14, 14 + total);
			int protocol = ip[9];
			if (protocol == 17 && (((ip[ihl + 2] & 0xff) << 8) | (ip[ihl + 3] & 0xff)) == 67) {
				dhcp(Arrays.copyOfRange(ip, ihl + 8, ip.length));
			} else if (protocol == 1 && Arrays.equals(Arrays.copyOfRange(ip, 16, 20), ADDRESS) && ip[ihl] == 8) {
				events.add("ECHO");
				echoReply(Arrays.copyOfRange(ethernet, 6, 12), ip, ihl);
			}
		}
	}

	private void dhcp(byte[] message) throws IOException {
		Map<Integer, byte[]> options = new HashMap<Integer, byte[]>();
		for (int i = 240; i + 1 < message.length && (message[i] & 0xff) != 255;) {
			int code = message[i] & 0xff;
			if (code == 0) {
				i++;
				continue;
			}
			int length = message[i + 1] & 0xff;
			options.put(code, Arrays.copyOfRange(message, i + 2, i + 2 + length));
			i += 2 + length;
		}
		byte[] chaddr = Arrays.copyOfRange(message, 28, 34);
		String client = Arrays.toString(chaddr);
		int type = options.containsKey(53) ? options.get(53)[0] : 0;
		if (type == 1) {
			events.add("DISCOVER");
			if (offering) {
				send(data(dhcpReply(message, 2, lease(client))));
			}
		} else if (type == 3) {
			events.add("REQUEST");
			byte[] ip;
			synchronized (this) {
				ip = leases.get(client);
			}
			if (ip != null) {
				events.add("ACK");
				byte[] ack = data(dhcpReply(message, 5, ip));
				if (joinFrames) {
					send(concat(ack, data(arpRequest(ip))));
				} else {
					send(ack);
					send(data(arpRequest(ip)));
				}
			}
		} else if (type == 7) {
			synchronized (this) {
				leases.remove(client);
			}
			events.add("RELEASE");
		}
	}

	private synchronized byte[] lease(String client) {
		byte[] ip = leases.get(client);
		if (ip == null) {
			ip = new byte[] { (byte) 192, 0, 2, (byte) nextHost++ };
			leases.put(client, ip);
		}
		return ip;
	}

	/** An OFFER (2) or ACK (5) for the client's message, in an Ethernet frame from the gateway. */
	private byte[] dhcpReply(byte[] request, int type, byte[] ip) {
		ByteBuffer dhcp = ByteBuffer.allocate(548);
		dhcp.put((byte) 2).put((byte) 1).put((byte) 6).put((byte) 0);
		dhcp.put(request, 4, 4).putShort((short) 0).put(request, 10, 2);
		dhcp.put(new byte[4]).put(ip).put(ADDRESS).put(new byte[4]);
		dhcp.put(request, 28, 16);
		dhcp.position(236);
		dhcp.put(new byte[] { 99, (byte) 130, 83, 99 });
		option(dhcp, 53, new byte[] { (byte) type });
		option(dhcp, 1, new byte[] { (byte) 255, (byte) 255, (byte) 255, 0 });
		option(dhcp, 3, ADDRESS);
		option(dhcp, 6, DNS);
		option(dhcp, 51, ByteBuffer.allocate(4).putInt(LEASE_SECONDS).array());
		option(dhcp, 54, ADDRESS);
		option(dhcp, 249, ROUTES);
		dhcp.put((byte) 255);

		ByteBuffer udp = ByteBuffer.allocate(8 + 548);
		udp.putShort((short) 67).putShort((short) 68).putShort((short) (8 + 548)).putShort((short) 0).put(dhcp.array());
		byte[] ipPacket = ipPacket(17, ADDRESS, new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255 }, udp.array());
		return ethernet(Arrays.copyOfRange(request, 28, 34), 0x0800, ipPacket);
	}

	private static void option(ByteBuffer buffer, int code, byte[] value) {
		buffer.put((byte) code).put((byte) value.length).put(value);
	}

	private byte[] arpRequest(byte[] ip) {
		events.add("ARP_REQUEST");
		ByteBuffer arp = ByteBuffer.allocate(28);
		arp.putShort((short) 1).putShort((short) 0x0800).put((byte) 6).put((byte) 4).putShort((short) 1);
		arp.put(mac).put(ADDRESS).put(new byte[6]).put(ip);
		byte[] broadcast = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
		return ethernet(broadcast, 0x0806, arp.array());
	}

	private void echoReply(byte[] destinationMac, byte[] request, int ihl) throws IOException {
		byte[] icmp = Arrays.copyOfRange(request, ihl, request.length);
		icmp[0] = 0;
		icmp[2] = 0;
		icmp[3] = 0;
		int sum = checksum(icmp);
		icmp[2] = (byte) (sum >> 8);
		icmp[3] = (byte) sum;
		send(data(ethernet(destinationMac, 0x0800, ipPacket(1, ADDRESS, Arrays.copyOfRange(request, 12, 16), icmp))));
	}

	private static byte[] ipPacket(int protocol, byte[] source, byte[] destination, byte[] payload) {
		ByteBuffer ip = ByteBuffer.allocate(20 + payload.length);
		ip.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putShort((short) 0).putShort((short) 0);
		ip.put((byte) 64).put((byte) protocol).putShort((short) 0).put(source).put(destination);
		int sum = checksum(Arrays.copyOf(ip.array(), 20));
		ip.putShort(10, (short) sum);
		ip.position(20);
		ip.put(payload);
		return ip.array();
	}

	private byte[] ethernet(byte[] destination, int etherType, byte[] payload) {
		return ByteBuffer.allocate(14 + payload.length).put(destination).put(mac).putShort((short) etherType).put(payload).array();
	}

	/** The Internet checksum (RFC 1071) of the bytes. */
	public static int checksum(byte[] bytes) {
		long sum = 0;
		for (int i = 0; i < bytes.length; i += 2) {
			sum += ((bytes[i] & 0xff) << 8) | (i + 1 < bytes.length ? bytes[i + 1] & 0xff : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		return (int) (~sum & 0xffff);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(first, 0, first.length);
		both.write(second, 0, second.length);
		return both.toByteArray();
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
