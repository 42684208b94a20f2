/*
 * Builder calls fill one Tun per builder, and establish() publishes it as last.
 */
package com.welvovio.sslvpnc.stubs;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the phone's TUN device: VpnService.Builder records the interface's address,
 * routes, DNS servers and disallowed apps, and establish() hands the service one end of a
 * loopback datagram pair, a packet a datagram as on a TUN device. The other end, Tun.network,
 * plays the phone's network stack.
 */
@Implements(VpnService.Builder.class)
public class PhoneVpnBuilderShadow {
	/** The interface of the last establish(). */
	public static volatile Tun last;

	@RealObject
	private VpnService.Builder builder;
	private final Tun tun = new Tun();

	public static class Tun {
		public int mtu;
		public String address;
		public final List<String> routes = new CopyOnWriteArrayList<String>();
		public final List<String> dnsServers = new CopyOnWriteArrayList<String>();
		public final List<String> disallowedApps = new CopyOnWriteArrayList<String>();
		/** The phone's network side of the interface. */
		public DatagramChannel network;
		private DatagramChannel device;
	}

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		tun.mtu = mtu;
		return builder;
	}

	/**
	 * This stub checks nothing, while Android's Builder throws IllegalArgumentException for a bad
	 * address or prefix length; addRoute behaves the same way.
	 */
	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		tun.address = address + "/" + prefixLength;
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		tun.routes.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		tun.dnsServers.add(address);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		tun.disallowedApps.add(packageName);
		return builder;
	}

	/**
	 * This call and the three after it are ignored here, while Android applies the family,
	 * blocking mode, session name and configure intent to the interface.
	 */
	@Implementation
	protected VpnService.Builder allowFamily(int family) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder setBlocking(boolean blocking) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		tun.device = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
		tun.network = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
		tun.device.connect(tun.network.getLocalAddress());
		tun.network.connect(tun.device.getLocalAddress());
		final FileDescriptor fd;
		try {
			Method getFD = tun.device.getClass().getMethod("getFD");
			getFD.setAccessible(true);
			fd = (FileDescriptor) getFD.invoke(tun.device);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		last = tun;
		return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
			@Override
			public FileDescriptor getFileDescriptor() {
				return fd;
			}
		};
	}
}
