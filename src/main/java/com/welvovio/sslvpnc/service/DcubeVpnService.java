/*
 * Runs an Android VPN client that carries Ethernet frames over one TCP connection to a VPN server,
 * leases its address by DHCP through that connection, and then logs in to a separate web
 * authentication server. onStartCommand reads settings and starts a thread whose run loop calls
 * connectOnce repeatedly. connectOnce connects, enrolls, reassembles framed server packets and
 * dispatches them through handlePacket to session start, ARP replies, DHCP handling or writes to
 * the TUN interface. A DHCP ACK builds the interface in initTunnel, starts a packet pump thread
 * and a login task, while a keep-alive thread starts at enrollment. Boolean flags set by the
 * binder, the handlers and the login/logout callbacks steer the read loop into release, logoff or
 * shutdown, and closeVpn tears the threads and descriptor down.
 */
package com.welvovio.sslvpnc.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

import com.welvovio.sslvpnc.R;
import com.welvovio.sslvpnc.a.CipherType;
import com.welvovio.sslvpnc.a.KeySize;
import com.welvovio.sslvpnc.a.NoticeOp;
import com.welvovio.sslvpnc.a.PacketType;
import com.welvovio.sslvpnc.a.SessionOp;
import com.welvovio.sslvpnc.a.VpnMode;
import com.welvovio.sslvpnc.b.CipherSession;
import com.welvovio.sslvpnc.c.ControlHeader;
import com.welvovio.sslvpnc.e.DhcpMessage;
import com.welvovio.sslvpnc.e.Ipv4Header;
import com.welvovio.sslvpnc.e.UdpHeader;
import com.welvovio.sslvpnc.util.VpnSettings;

/**
 * run is the connection thread body and handleMessage a toast callback; nearly all state lives in
 * instance fields that the connection thread, binder calls, handler callbacks and the login/logout
 * tasks read and write.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DcubeVpnService extends VpnService implements Handler.Callback, Runnable {

    /**
     * Static so the login cookies outlive a single service instance; handleLoginResponse stores
     * them on success and shutdown hands them to the logout task.
     */
    private static List<Cookie> cookies;
    private int protocolVersion;
    private int maxConnections;
    /**
     * Most recent IP packet written to the TUN interface; handleDataPacket moves the earlier one
     * into previousPacket before replacing it.
     */
    private byte[] lastPacket = null;

    private VpnMode vpnMode;
    private boolean initialized;

    /**
     * Six bytes parsed from the first 12 hex characters of the device identifier; the Ethernet
     * source of every frame built here, and compared with the client hardware address of each DHCP
     * reply.
     */
    private byte[] localMac;
    /**
     * Four bytes taken from device identifier characters 4 to 12 in sendEnrollment; carried in the
     * enrollment header and handed to the packet pump.
     */
    private byte[] clientMac;
    /**
     * First four bytes of the VPN key, parsed two hex characters at a time in onStartCommand; left
     * zero when the key is shorter than 8 characters.
     */
    private byte[] deviceId;
    /**
     * Six-byte address built in startSession from a fixed two-byte prefix and four bytes of the
     * decrypted client id; used as the peer address in ARP replies.
     */
    private byte[] clientHw = new byte[6];
    /**
     * IPv4 EtherType bytes written into every DHCP frame.
     */
    private byte[] etherType;

    private byte[] previousPacket = null;
    private long sessionLimit;
    private long connectTime;

    /**
     * Reusable DATA header; each sender overwrites its length field just before serializing, so
     * that field only holds for the frame being built.
     */
    private ControlHeader controlPacket;
    /**
     * One cipher object whose algorithm is switched by init; after startSession it stays on the
     * transport cipher, which every later encrypt and decrypt relies on.
     */
    private CipherSession cipher;
    private ParcelFileDescriptor tunnelFd;
    private Thread mainThread;
    private FileOutputStream tunOut;
    private FileInputStream tunIn;
    private KeepAliveSender writerTask;
    private TunnelPacketPump relayTask;
    /**
     * DHCP server identifier (option 54) from the last ACK; sendDhcpRelease turns it into an
     * InetAddress, which needs 4 or 16 bytes.
     */
    private byte[] serverIp = new byte[4];

    private byte[] assignedIp = new byte[4];              // IP address assigned to the virtual network interface
    private byte[] userIdBytes;
    private byte[] passwordBytes;
    private PendingIntent configureIntent;
    private DhcpMessage dhcpMessage;
    /**
     * Absolute renewal time, half the lease after the ACK; 0 means no renewal is scheduled.
     */
    private long leaseExpiry = 0L;
    private int dhcpDiscoverRetryCount = 0;
    private int dhcpRequestRetryCount = 0;
    private int dhcpState = 0; // 0: idle, 1: discover sent, 2: request sent, 3: address bound
    private String localAddress = null;
    private boolean addressChanged = false;
    /**
     * Set on a rejected login; the read loop consumes it with a logoff, and run returns if it is
     * still set when the next attempt begins.
     */
    private boolean authFailed = false;
    /**
     * True only between a successful login and the next logout or attempt; shutdown chooses
     * between a logout request and an immediate stop on it.
     */
    private boolean authenticated = false;
    private long lastDiscoverTime;
    private long lastRequestTime;
    /**
     * Overwritten in onStartCommand with the stored interval in seconds times 1000.
     */
    private int heartbeatIntervalMs = 1000;
    private int heartbeatThreshold = 5;
    private long lastDataTime;
    /**
     * interval + interval × threshold; e.g. 2000 ms and 5 give 12000 ms, and checkTimeouts flags
     * silence only after 13000 ms.
     */
    private int heartbeatTimeoutMs;
    private long exitStartTime;

    /**
     * Time of the last packet from the server; 0 means none yet on this connection, which disables
     * the silence check.
     */
    private long lastServerPacketTime = 0L;
    /**
     * Set by checkTimeouts on server silence or by heartbeatHandler; the read loop answers it with
     * a release, a close and a new attempt.
     */
    private boolean heartbeatDue = false;
    private boolean authRequested = false;
    /**
     * Set when DHCP retries run out; the read loop then logs off so run starts a new connection.
     */
    private boolean resendRequested = false;
    private boolean tunnelUp = false;
    /**
     * Set by run after a failed attempt; connectOnce clears it and waits before connecting again.
     */
    private boolean reconnectPending = false;
    /**
     * Set by shutdown, onRevoke and the login/logout handlers; the read loop sends a release and
     * close, and run stops when it sees the flag after connectOnce returns.
     */
    private boolean stopRequested = false;
    /**
     * 42-byte scratch buffer for ARP replies, allocated once the interface is up.
     */
    private ByteBuffer arpBuffer;

    /**
     * Static queue handed to both the keep-alive sender and the packet pump.
     */
    private static Queue<ByteBuffer> sendQueue = new LinkedList<>();


    /**
     * readerThread runs the packet pump and writerThread the keep-alive sender; closeVpn,
     * sendLogoff and the end of connectOnce interrupt and null both.
     */
    Thread readerThread;
    Thread writerThread;

    /**
     * Remote status listeners; eventHandler broadcasts every status id to them.
     */
    final RemoteCallbackList<IRemoteServiceCallback> callbacks = new RemoteCallbackList<IRemoteServiceCallback>();
    /**
     * Binder returned by onBind; lets clients ask for shutdown and register or unregister status
     * callbacks.
     */
    private final IRemoteService.IRemoteServiceStub binder = new IRemoteService.IRemoteServiceStub() {

        // With a logged-in session, starts a logout request on a new thread and leaves the stop
        // flags to handleLogoutResponse; if either worker thread is already interrupted, or the
        // logout task cannot be started (for example a non-numeric port), it sets the stop flags
        // directly. Without a login it only sets stopRequested, which the read loop acts on at its
        // next selected key.
        @Override
        public void shutdown() {
            Log.e("SSLVPN_DecubeVpnService","stopVpnService call");

            Log.e("SSLVPN_DecubeVpnService","authCompleate : " + String.valueOf(authenticated));

            if(authenticated == true) {
                if(writerThread != null && readerThread != null ) {
                    if(writerThread.isInterrupted() || readerThread.isInterrupted()){
                        stopRequested = true;
                        tunnelUp = false;
                        authenticated = false;
                    }else{
                        authRequested = true;
                        try {
                            String authServerAddress = VpnSettings.getAuthServerAddr();
                            String authServerPortStr = VpnSettings.getAuthServerAddrPort();
                            Thread logoutThread = new Thread(new LogoutTask(authServerAddress, Integer.valueOf(authServerPortStr), cookies, DcubeVpnService.this));

                            logoutThread.start();
                        }catch(Exception e){
                            tunnelUp = false;
                            stopRequested = true;
                        }
                    }
                }else{
                    authRequested = true;
                    try {
                        String authServerAddress = VpnSettings.getAuthServerAddr();
                        String authServerPortStr = VpnSettings.getAuthServerAddrPort();
                        Thread logoutThread = new Thread(new LogoutTask(authServerAddress, Integer.valueOf(authServerPortStr), cookies, DcubeVpnService.this));

                        logoutThread.start();
                    }catch(Exception e){
                        tunnelUp = false;
                        stopRequested = true;
                    }
                }
            }else{
                tunnelUp = false;
                stopRequested = true;
                authFailed = false;
            }
        }

        // Null callbacks are rejected with false; others go to RemoteCallbackList, which drops an
        // entry by itself when its process dies.
        @Override
        public boolean registerCallback(IRemoteServiceCallback c) {
            if (c != null)
                return callbacks.register(c);
            return false;
        }

        @Override
        public boolean unregisterCallback(IRemoteServiceCallback c) {
            if (c != null)
                return callbacks.unregister(c);
            return false;
        }

        // The highest transaction code is intercepted before normal stub dispatch; every other
        // code goes to the stub.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Allows another process to revoke the VPN
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                DcubeVpnService.this.onRevoke();
                return true;
            }else {
                return super.onTransact(code, data, reply, flags);
            }
        }

    };

    /**
     * Needs USERID and PASSWORD extras; a missing one throws before the thread starts. Interrupts
     * any previous connection thread, reloads heartbeat and timing settings, prepares identifiers
     * and the cipher, then starts a fresh connection thread. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (mainThread != null) {
            mainThread.interrupt();
        }

        // Non-numeric stored values throw NumberFormatException here, on the calling thread.
        heartbeatIntervalMs = Integer.valueOf(VpnSettings.getDecryptedPref("heartbeatInterval")) * 1000;
        heartbeatThreshold = Integer.valueOf(VpnSettings.getDecryptedPref("heartbeatThreshold"));

        // Example: interval 1 s (1000 ms) and threshold 5 give 1000 + 5000 = 6000 ms.
        heartbeatTimeoutMs = heartbeatIntervalMs+heartbeatIntervalMs*heartbeatThreshold;

        sessionLimit = Long.valueOf(VpnSettings.getTimeout());

        protocolVersion = 1;

        maxConnections = 10;

        vpnMode = VpnMode.FULL;

        initialized = true;

        clientMac = new byte[4];
        deviceId = new byte[4];
        connectTime = System.currentTimeMillis();

        // localMac stays null when no device identifier is stored; the identifier needs at least
        // 12 characters.
        if(VpnSettings.getDeviceIdentifier() != null){
            localMac = VpnSettings.hexToBytes(VpnSettings.getDeviceIdentifier().substring(0,12));
        }

        etherType = VpnSettings.hexToBytes("0800");

        cipher = new CipherSession();

        Arrays.fill(clientMac, (byte) 0);
        // Example: a key beginning 0a1b2c3d gives deviceId {0x0a, 0x1b, 0x2c, 0x3d}. A malformed
        // key closes the VPN, yet the method still goes on to start the thread.
        try {
            if(VpnSettings.getVpnKey().length() >= 8){
                deviceId[0] = Long.valueOf(VpnSettings.getVpnKey().substring(0,2), 16).byteValue();
                deviceId[1] = Long.valueOf(VpnSettings.getVpnKey().substring(2,4), 16).byteValue();
                deviceId[2] = Long.valueOf(VpnSettings.getVpnKey().substring(4,6), 16).byteValue();
                deviceId[3] = Long.valueOf(VpnSettings.getVpnKey().substring(6,8), 16).byteValue();
            }

        } catch (Exception e) {
            closeVpn();
        }
        controlPacket = new ControlHeader(PacketType.DATA, 8, clientMac);
        userIdBytes = intent.getStringExtra("USERID").getBytes(Charset.forName("UTF-8"));
        passwordBytes = intent.getStringExtra("PASSWORD").getBytes(Charset.forName("UTF-8"));
        lastDataTime = System.currentTimeMillis();
        // run is synchronized, so a new thread started while the old one is still inside run waits
        // until the old one leaves it.
        mainThread = new Thread(DcubeVpnService.this, "DecubeVpnThread");
        stopRequested = false;
        mainThread.start();

        return START_NOT_STICKY;
    }

    /**
     * Builds the server address, works out the retry count, then calls connectOnce up to
     * reConnectCount + 1 times, stopping early on the authentication failure flag, a stored block
     * flag or stopRequested. The finally block always closes the descriptor, the VPN and the
     * service, whether the loop ends, returns or throws.
     */
    @Override
    public synchronized void run() {

        InetSocketAddress vpnSocketAddress;

        try {
            vpnSocketAddress = new InetSocketAddress(VpnSettings.getVpnServerAddr(), Integer.parseInt(VpnSettings.getVpnServerAddrPort()));
            VpnSettings.getTimeIntervalSeconds();
            boolean result = false;
            int reConnectCount = 0;

            // One fixed setting value means zero retries and another means 1000000; any other
            // value has its last character dropped and the rest parsed, so a value that is not
            // digits plus one trailing character throws and goes straight to the finally block.
            if(VpnSettings.getRetryCount().equals("재접속안함")){
                reConnectCount = 0;
            }else if(VpnSettings.getRetryCount().equals("무제한")){
                reConnectCount = 1000000;
            }else{
                String retryCntStr = "";
                String settingsRetryCount = VpnSettings.getRetryCount();
                retryCntStr = settingsRetryCount.substring(0,settingsRetryCount.length()-1);
                reConnectCount = Integer.valueOf(retryCntStr);
            }

            boolean justInvalidated = true;

            // With reConnectCount 0 this runs once; the index only feeds the failure log.
            for (int i = 0; i <= reConnectCount; i++) {

                if (authFailed) {
                    authFailed = false;
                    return;
                }
                String blockStr = VpnSettings.getDecryptedPref("block");

                // A stored block flag is consumed (reset to false) and ends the thread without
                // connecting.
                if(blockStr.equals("true")){
                    VpnSettings.putSecurePref("block", "false", false);
                    return;
                }


                // Per-attempt reset so a timestamp or heartbeat flag from the last connection
                // cannot fire at once.
                lastServerPacketTime = 0L;
                heartbeatDue = false;
                authenticated = false;

                result = this.connectOnce(vpnSocketAddress);

                // A successful attempt re-arms justInvalidated, so the first failure after it goes
                // unlogged; later consecutive failures with i ≥ 1 are logged.
                if (result) {
                    justInvalidated = true;
                }

                // Checked after every attempt, whether it succeeded or not.
                if (stopRequested) {
                    closeVpn();
                    return;
                }

                Log.e("SSLVPN_DecubeVpnService", "reConnectCount : " + String.valueOf(reConnectCount));
                Log.e("SSLVPN_DecubeVpnService", "result : " + String.valueOf(result));

                // A failure with retries allowed tears the interface down and sets
                // reconnectPending, so the next connectOnce waits first. A successful return also
                // moves on to another attempt while the count lasts, but without that wait.
                if (!result && reConnectCount > 0) {
                    closeVpn();

                    reconnectPending = true;

                    if (justInvalidated) {
                        justInvalidated = false;
                    } else {
                        if (i >= 1) {
                            VpnSettings.writeLog("vpn서버 재접속 실패" + "(" + String.valueOf(i) + ")", 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // tunnelFd may already be null after closeVpn; the resulting exception is swallowed.
            try {
                tunnelFd.close();
            }catch (Exception e){

            }
            closeVpn();
            disconnectVpn();
            this.onDestroy();
        }

    }

    /**
     * One connection: optional reconnect delay, TCP connect, enrollment, then a selector loop that
     * reassembles server frames and dispatches them until the channel closes or the thread is
     * interrupted. Returns false for connect failure, interruption or any exception, otherwise
     * readPacket, which is false when the loop ended through a logoff. The selector and channel
     * are closed on every path.
     */
    private boolean connectOnce(InetSocketAddress serverSockAddr) throws IOException, InterruptedException {
        Selector selector;
        SocketChannel tunnel;

        eventHandler.sendEmptyMessage(R.string.connecting);

        Log.e("SSLVPN_DecubeVpnService","reconnectVpn :" + String.valueOf(reconnectPending));
        // The comparison of two equal literals always picks the polling branch: 100 sleeps of 300
        // ms, about 30 s, returning false early once stopRequested is set.
        if (reconnectPending) {

            reconnectPending = false;
            eventHandler.sendEmptyMessage(R.string.reconnection);

            if("sample".equals("sample")){
                for (int i = 0; i < 100; i++) {
                    if(stopRequested){
                        Log.e("SSLVPN_DecubeVpnService","exit test i : " + String.valueOf(i));
                        return false;
                    }
                    Thread.sleep(300L);
                }
            }else{
                Thread.sleep(VpnSettings.getTimeIntervalSeconds()*1000);
            }
        }

        if (VpnSettings.getDecryptedPref("exitstart") != ""){
            exitStartTime = Long.valueOf(VpnSettings.getDecryptedPref("exitstart"));
            Log.e("SSLVPN_DecubeVpnService","exitstart :" + String.valueOf(exitStartTime));

            // If the stored exit start time is under 5 s ago, sleeps the rest; e.g. 1200 ms ago
            // gives a 3800 ms sleep.
            long result = System.currentTimeMillis()-exitStartTime;


            if(result < 5000L){
                try {
                    Thread.sleep(5000L-result);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // DHCP retry budgets restart with each connection; checkTimeouts allows four resends of
        // each.
        this.dhcpDiscoverRetryCount = 0;
        this.dhcpRequestRetryCount = 0;
        selector = Selector.open();/* Create the selector */
        tunnel = SocketChannel.open();/* Create the tunnel socket */
        // Compared with the local address string remembered from the previous attempt.
        if (!tunnel.socket().getLocalAddress().toString().equals(this.localAddress)) {
            this.addressChanged = true;
        }

        try {
            this.localAddress = tunnel.socket().getLocalAddress().toString();
            // API 19 gets 64 KiB socket buffers and later versions larger ones; the 2621400-byte
            // buffer below is the reassembly area for server frames.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                tunnel.socket().setReceiveBufferSize(65536);
                tunnel.socket().setSendBufferSize(65536);
            }else{
                tunnel.socket().setReceiveBufferSize(7864200);
                tunnel.socket().setSendBufferSize(26214000);
            }
            ByteBuffer bufferRecv = ByteBuffer.allocate(2621400);

            // The connect runs in blocking mode with a 15 s timeout before the switch to
            // non-blocking for the selector, so the wait loop below normally exits at once.
            tunnel.socket().connect(serverSockAddr, 15000);
            tunnel.configureBlocking(false);
            connectTime = System.currentTimeMillis();
            tunnel.register(selector, SelectionKey.OP_READ);

            while (!tunnel.isConnected()) {
                Thread.sleep(10L);
                long diff = System.currentTimeMillis() - connectTime;
                if (diff > 5000L) {
                    tunnel.close();
                    eventHandler.sendEmptyMessage(R.string.connect_fail);
                    break;
                }
            }
            if (!tunnel.isConnected()) {
                return false;
            }

            // protect keeps this socket's traffic outside the VPN interface, so tunnel traffic is
            // not routed back into the tunnel once routes exist; it runs before enrollment and
            // before initTunnel.
            protect(tunnel.socket());
            sendEnrollment(tunnel);
            connectTime = System.currentTimeMillis();
            boolean readPacket = true;
            int pending = 0;
            int pos = 0;

            // Each pass waits up to 3 s for data. The control flags are only examined per selected
            // key, so a flag set while the server is silent takes effect when data next arrives; a
            // pass with no keys goes straight to the connection check.
            while (!Thread.interrupted()) {
                selector.select(3000L);
                Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator();

                while (keyIter.hasNext()) {
                    SelectionKey key = keyIter.next();
                    // Logoff paths release the lease, send CLOSE, interrupt the workers and close
                    // the channel; readPacket false then makes run treat the attempt as failed.
                    if (authFailed) {
                        sendLogoff(tunnel, bufferRecv);
                        readPacket = false;
                        authFailed = false;
                    } else if (heartbeatDue) {
                        sendLogoff(tunnel, bufferRecv);
                        readPacket = false;
                        heartbeatDue = false;
                    } else if (resendRequested) {
                        resendRequested = false;
                        sendLogoff(tunnel, bufferRecv);
                        readPacket = false;
                    } else if (stopRequested) {
                        sendDhcpRelease(tunnel, controlPacket);
                        ControlHeader closeHeader = new ControlHeader(PacketType.DISCONNECT, SessionOp.CLOSE);
                        // The reassembly buffer is reused for the CLOSE header; limit 20 keeps the
                        // write to exactly those bytes.
                        bufferRecv.limit(20);
                        bufferRecv.put(closeHeader.serialize());
                        bufferRecv.position(0);

                        while (bufferRecv.hasRemaining()) {
                            tunnel.write(bufferRecv);
                        }

                        bufferRecv.clear();
                        tunnelUp = false;
                        dhcpState = 0;
                        tunnel.close();
                    } else {
                        // Once the interface is up, readPacket returns to true, so a later plain
                        // disconnect counts as a successful attempt.
                        if (tunnelUp) {
                            readPacket = true;
                        }

                        if (tunnel.isConnected()) {
                            if (key.isReadable()) {
                                // Appends after any partial frame kept from an earlier read
                                // (position was left at pos), then parses the header from offset
                                // 0.
                                int bytesRead = tunnel.read(bufferRecv);
                                if (bytesRead > 0) {
                                    bufferRecv.position(0);
                                    byte[] headerBytes = new byte[20];
                                    bufferRecv.get(headerBytes, 0, 20);
                                    ControlHeader header = new ControlHeader(headerBytes);
                                    short payloadLen = header.length;
                                    // received counts every byte now in the buffer, including a
                                    // partial frame from earlier reads.
                                    int received = pos + bytesRead;

                                    // these packet types carry no payload after the header
                                    if (header.highNibble == PacketType.ENROLL.getValue() ||
                                            header.highNibble == PacketType.ACK.getValue() ||
                                            header.highNibble == PacketType.ADDRESS.getValue() ||
                                            header.highNibble == PacketType.NOTICE.getValue() ||
                                            header.highNibble == PacketType.DISCONNECT.getValue() ||
                                            header.highNibble == PacketType.HEARTBEAT.getValue()) {
                                        payloadLen = 0;
                                    }

                                    // Whole frame size; e.g. a DATA header with length 100 gives
                                    // 120.
                                    int frameLength = 20 + payloadLen;
                                    pending = frameLength != received && frameLength >= received ? pending : 0;
                                    int frameBody = payloadLen;
                                    int packetCount = 0;

                                    // Three cases: fewer bytes than one frame, keep reading; more
                                    // bytes, handle the first frame, compact and loop on the next
                                    // header; exactly one frame, handled below. Example: 80 bytes
                                    // holding two 40-byte frames handles the first here, leaves
                                    // received at 40, and the second then matches exactly.
                                    while (true) {
                                        boolean skipLast;
                                        if (frameLength != received) {
                                            if (frameLength > received) {
                                                // frame incomplete: continue reading behind the received bytes
                                                bufferRecv.limit(2621400);
                                                bufferRecv.position(received);
                                                // pending 1 skips the handling block below, so the
                                                // partial bytes are not cleared.
                                                pending = 1;
                                                pos = received;
                                                skipLast = false;
                                            } else {
                                                pending = 0;
                                                // frameBody is negative only when the signed 16-bit
                                                // length read from the header is; that frame is
                                                // skipped and the buffer cleared below.
                                                if (frameBody >= 0) {
                                                    bufferRecv.position(0);
                                                    bufferRecv.limit(frameBody + 20);
                                                    byte[] frame = new byte[frameBody + 20];
                                                    bufferRecv.get(frame);
                                                    frameBody += 20;
                                                    // frameBody now holds the full frame length
                                                    // including the 20-byte header, which is what
                                                    // handlePacket expects.
                                                    this.handlePacket(tunnel, header, frameBody, ByteBuffer.wrap(frame));
                                                    // Moves the bytes after the handled frame to offset
                                                    // 0; compact leaves position after them, so limit
                                                    // and position are reset to read the next 20-byte
                                                    // header.
                                                    bufferRecv.position(frameLength);
                                                    bufferRecv.limit(received);
                                                    bufferRecv.compact();
                                                    received -= frameLength;
                                                    bufferRecv.limit(20);
                                                    bufferRecv.position(0);
                                                    bufferRecv.get(headerBytes, 0, 20);
                                                    header = new ControlHeader(headerBytes);
                                                    short nextLen = header.length;

                                                    if (header.highNibble == PacketType.ENROLL.getValue() ||
                                                            header.highNibble == PacketType.ACK.getValue() ||
                                                            header.highNibble == PacketType.ADDRESS.getValue() ||
                                                            header.highNibble == PacketType.NOTICE.getValue() ||
                                                            header.highNibble == PacketType.DISCONNECT.getValue() ||
                                                            header.highNibble == PacketType.HEARTBEAT.getValue()) {
                                                        nextLen = 0;
                                                    }
                                                    frameLength = 20 + nextLen;
                                                    ++packetCount;
                                                    frameBody = nextLen;
                                                    continue;
                                                }
                                                skipLast = true;
                                                pending = 0;
                                            }
                                        } else {
                                            skipLast = false;
                                        }

                                        // Reached for an exact frame or a skipped one: the buffer
                                        // is emptied and the DHCP and silence timers are checked,
                                        // which therefore happens only after data arrives.
                                        if (pending != 1) {
                                            if (!skipLast) {
                                                bufferRecv.position(0);
                                                bufferRecv.limit(frameBody + 20);
                                                byte[] frame = new byte[frameBody + 20];
                                                bufferRecv.get(frame);
                                                handlePacket(tunnel, header, frameBody + 20, ByteBuffer.wrap(frame));
                                                bufferRecv.clear();
                                            }

                                            checkTimeouts(tunnel);
                                            bufferRecv.clear();
                                            pending = 0;
                                            pos = 0;
                                        }
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                    }
                    // A handled flag, or a channel that is no longer connected, abandons the
                    // remaining selected keys.
                    break;
                }

                if (!tunnel.isConnected()) {
                    break;
                }
            }

            // Worker threads are stopped whether the loop ended through interruption, a closed
            // channel or a logoff.
            if (writerThread != null) {
                writerThread.interrupt();
            }

            writerThread = null;
            if (readerThread != null) {
                readerThread.interrupt();
            }

            readerThread = null;
            return readPacket;
        }catch (InterruptedException e) {
            return false;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            selector.close();
            tunnel.close();
        }
    }

    /**
     * Builds the 20-byte enrollment header carrying clientMac and deviceId, with its 16-byte body
     * encrypted twice: first with the configured encryption cipher, then with the transport
     * cipher. startSession decrypts the server's reply in the reverse order. Leaves the cipher on
     * the transport setting.
     */
    private void sendEnrollment(SocketChannel tunnel) throws IOException {
        Log.e("SSLVPN_DecubeVpnService", "startEnroll");
        ByteBuffer enrollBuffer = ByteBuffer.allocate(20);
        String deviceIdentifier = VpnSettings.getDeviceIdentifier();
        // Needs a device identifier of at least 12 hex characters; characters 4 to 12 fill
        // clientMac.
        clientMac[0] = Long.valueOf(deviceIdentifier.substring(4, 6), 16).byteValue();
        clientMac[1] = Long.valueOf(deviceIdentifier.substring(6, 8), 16).byteValue();
        clientMac[2] = Long.valueOf(deviceIdentifier.substring(8, 10), 16).byteValue();
        clientMac[3] = Long.valueOf(deviceIdentifier.substring(10, 12), 16).byteValue();
        CipherSession.stage = 1;

        CipherType encryptionAlg = VpnSettings.getEncryptionCipherType();
        KeySize encryptionKey = VpnSettings.getEncryptionKeySpec();
        this.cipher.init(encryptionAlg, encryptionKey);
        ControlHeader enrollHeader = new ControlHeader(PacketType.ENROLL, SessionOp.ENROLL, clientMac, deviceId);
        byte[] encryptedBody = this.cipher.encrypt(enrollHeader.getBody(), 16);

        CipherType transportAlg = VpnSettings.getTransportCipherType();
        KeySize transportKey = VpnSettings.getTransportKeySpec();
        this.cipher.init(transportAlg, transportKey);
        byte[] body = new byte[16];
        System.arraycopy(encryptedBody, 0, body, 0, 16);
        enrollBuffer.put(enrollHeader.serialize(this.cipher.encrypt(body, 16)));
        enrollBuffer.order(ByteOrder.BIG_ENDIAN);
        enrollBuffer.position(0);

        // The channel is non-blocking here, so a write may send only part; it loops until all 20
        // bytes are out.
        while (enrollBuffer.hasRemaining()) {
            tunnel.write(enrollBuffer);
        }

        enrollBuffer.clear();
    }

    /**
     * Tells the server the leased address in a 20-byte ADDRESS header and records it in
     * assignedIp, which the ARP responder matches against.
     */
    private void sendAddressNotice(SocketChannel channel, byte[] ipBytes) throws IOException {
        ByteBuffer noticeBuffer = ByteBuffer.allocate(20);
        byte[] serialized = new ControlHeader(PacketType.ADDRESS, NoticeOp.ADDRESS, ipBytes).serialize();
        assignedIp = ipBytes;
        noticeBuffer.put(serialized);
        noticeBuffer.order(ByteOrder.BIG_ENDIAN);
        noticeBuffer.position(0);

        while (noticeBuffer.hasRemaining()) {
            channel.write(noticeBuffer);
        }

        noticeBuffer.clear();
    }

    /**
     * Releases the lease, sends CLOSE through the given buffer, stops the worker threads and
     * closes the channel. It clears stopRequested and resets dhcpState to 0, so run treats the
     * attempt as failed rather than stopping.
     */
    private void sendLogoff(SocketChannel channel, ByteBuffer buffer) throws IOException {
        sendDhcpRelease(channel, controlPacket);
        ControlHeader closeHeader = new ControlHeader(PacketType.DISCONNECT, SessionOp.CLOSE);
        buffer.limit(20);
        buffer.put(closeHeader.serialize());
        buffer.position(0);

        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }

        buffer.clear();
        stopRequested = false;
        dhcpState = 0;
        if (writerThread != null) {
            writerThread.interrupt();
        }

        if (readerThread != null) {
            readerThread.interrupt();
        }

        readerThread = null;
        writerThread = null;
        channel.close();
    }

    private void sendDhcpRequest(SocketChannel channel, ControlHeader controlPacket, DhcpMessage dhcpMessage) throws IOException {
        eventHandler.sendEmptyMessage(R.string.receive_ipaddress);
        DhcpMessage requestMsg = dhcpMessage;
        requestMsg.setOpCode((byte) 1);
        byte[] dhcpMessageType = new byte[]{3};
        requestMsg.removeOption(249);
        requestMsg.addOption(53, dhcpMessageType);
        requestMsg.addOption(50, requestMsg.getYourIp());
        requestMsg.setYourIp(new byte[]{0, 0, 0, 0});

        byte[] dhcpBytes = requestMsg.toBytes();
        // packetId is a shared counter that gives each built IPv4 header a new identification.
        VpnSettings.packetId++;

        Ipv4Header ipHeader = new Ipv4Header();
        ipHeader.setTotalLength((short) (8 + dhcpBytes.length + 20));
        ipHeader.setIdentification(VpnSettings.packetId);
        ipHeader.setSourceIp("0.0.0.0");
        ipHeader.setDestIp("255.255.255.255");

        UdpHeader udpHeader = new UdpHeader();
        udpHeader.setLength((short) dhcpBytes.length);
        udpHeader.setSourcePort((short) 68);
        udpHeader.setDestPort((short) 67);

        // The control length counts UDP 8 + DHCP + Ethernet 14 + IP 20 + CRC 4; e.g. 300 DHCP
        // bytes give 346, and the send buffer adds the 20-byte header for 366.
        controlPacket.length = (short) (8 + dhcpBytes.length + 14 + 20 + 4);

        ByteBuffer frame = ByteBuffer.allocate(8 + dhcpBytes.length + 20 +14);
        ByteBuffer frameWithCrc = ByteBuffer.allocate(8 + dhcpBytes.length + 20 +14+ 4);

        frame.position(0);
        frame.put(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        frame.put(localMac);
        frame.put(etherType);

        frame.put(ipHeader.toBytes());
        frame.put(udpHeader.toBytes());
        frame.put(dhcpBytes);

        // The CRC covers the whole unencrypted Ethernet frame and is appended before encryption.
        byte[] ethFoot = VpnSettings.crc32Bytes(frame.array());

        frameWithCrc.put(frame.array());
        frameWithCrc.put(ethFoot);

        ByteBuffer dhcpRequestBuffer = ByteBuffer.allocate(8 + dhcpBytes.length + 20 + 14 + 20 + 4);
        dhcpRequestBuffer.limit(8 + dhcpBytes.length + 20 + 14 + 20 + 4);
        dhcpRequestBuffer.put(controlPacket.serialize());
        dhcpRequestBuffer.put(cipher.encrypt(frameWithCrc.array(), 8 + dhcpBytes.length + 20 + 14 + 4));
        dhcpRequestBuffer.position(0);

        // State moves to 2 before writing, so an ACK handled later finds the request state already
        // set.
        this.dhcpState = 2;
        while (dhcpRequestBuffer.hasRemaining()) {
            channel.write(dhcpRequestBuffer);
        }
        dhcpRequestBuffer.clear();

        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Same REQUEST build as sendDhcpRequest but from the stored lease message; it keeps dhcpState
     * at 3 so a matching ACK only refreshes the lease, and it touches neither lastRequestTime nor
     * the retry counter.
     */
    private void sendDhcpRenewal(SocketChannel channel, ControlHeader controlPacket) throws IOException {
        DhcpMessage requestMsg = this.dhcpMessage;
        requestMsg.setOpCode((byte) 1);
        byte[] dhcpMessageType = new byte[]{3};
        requestMsg.removeOption(249);
        requestMsg.addOption(53, dhcpMessageType);
        requestMsg.addOption(50, this.dhcpMessage.getYourIp());
        requestMsg.setYourIp(new byte[]{0, 0, 0, 0});

        byte[] dhcpBytes = requestMsg.toBytes();
        VpnSettings.packetId++;

        Ipv4Header ipHeader = new Ipv4Header();
        ipHeader.setTotalLength((short) (8 + dhcpBytes.length + 20));
        ipHeader.setIdentification(VpnSettings.packetId);
        ipHeader.setSourceIp("0.0.0.0");
        ipHeader.setDestIp("255.255.255.255");

        UdpHeader udpHeader = new UdpHeader();
        udpHeader.setLength((short) dhcpBytes.length);
        udpHeader.setSourcePort((short) 68);
        udpHeader.setDestPort((short) 67);

        controlPacket.length = (short) (8 + dhcpBytes.length + 14 + 20 + 4);

        ByteBuffer frame = ByteBuffer.allocate(8 + dhcpBytes.length + 20+14);
        ByteBuffer frameWithCrc = ByteBuffer.allocate(8 + dhcpBytes.length + 20 +14+ 4);

        frame.position(0);
        frame.put(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        frame.put(localMac);
        frame.put(etherType);

        frame.put(ipHeader.toBytes());
        frame.put(udpHeader.toBytes());
        frame.put(dhcpBytes);

        byte[] ethFoot = VpnSettings.crc32Bytes(frame.array());

        frameWithCrc.put(frame.array());
        frameWithCrc.put(ethFoot);

        ByteBuffer dhcpRequestBuffer = ByteBuffer.allocate(8 + dhcpBytes.length + 20 + 14 + 20 + 4);
        dhcpRequestBuffer.limit(8 + dhcpBytes.length + 20 + 14 + 20 + 4);
        dhcpRequestBuffer.put(controlPacket.serialize());
        dhcpRequestBuffer.put(cipher.encrypt(frameWithCrc.array(), 8 + dhcpBytes.length + 20 + 14 + 4));
        dhcpRequestBuffer.position(0);

        this.dhcpState = 3;
        while (dhcpRequestBuffer.hasRemaining()) {
            channel.write(dhcpRequestBuffer);
        }
        dhcpRequestBuffer.clear();
    }

    /**
     * Builds a fresh DISCOVER with a random transaction id, hardware type Ethernet, length 6 and
     * the device MAC, wraps it like the other DHCP frames in a 2046-byte buffer and sends it with
     * one write. Sets dhcpState 1 and stamps lastDiscoverTime, which checkTimeouts uses to resend
     * after 3 s.
     */
    private void sendDhcpDiscover(SocketChannel tunnel, ControlHeader controlPacket) throws IOException {
        ByteBuffer dhcpRequestBuffer = ByteBuffer.allocate(2046);

        Random random = new Random();
        InetAddress broadcastAddr = DhcpMessage.broadcastAddress;
        byte[] dhcpMessageType = new byte[]{1};
        DhcpMessage discoverMsg = new DhcpMessage(broadcastAddr, 67);
        discoverMsg.setOpCode((byte) 1);
        discoverMsg.setHwType((byte) 1);
        discoverMsg.setHwLen((byte) 6);
        discoverMsg.setHops((byte) 0);

        discoverMsg.setOpCode((byte) 1);
        discoverMsg.setTransactionId(random.nextInt());
        discoverMsg.setSeconds((short) 0);
        // Bytes 128, 0 form flags 0x8000, the DHCP broadcast bit, asking the server to broadcast
        // its reply.
        discoverMsg.setFlags(VpnSettings.bytesToShort(new byte[]{(byte) 128, (byte) 0}));
        discoverMsg.setClientHwAddr(VpnSettings.getDeviceMacBytes());
        discoverMsg.addOption(53, dhcpMessageType);

        byte[] dhcpBytes = discoverMsg.toBytes();

        controlPacket.length = (short) (8 + dhcpBytes.length + 14 + 20 + 4);

        Ipv4Header ipHeader = new Ipv4Header();
        ipHeader.setTotalLength((short) (8 + dhcpBytes.length + 20));
        VpnSettings.packetId++;
        ipHeader.setIdentification(VpnSettings.packetId);
        ipHeader.setSourceIp("0.0.0.0");
        ipHeader.setDestIp("255.255.255.255");

        UdpHeader udpHeader = new UdpHeader();
        udpHeader.setLength((short) dhcpBytes.length);
        udpHeader.setSourcePort((short) 68);
        udpHeader.setDestPort((short) 67);


        ByteBuffer frame = ByteBuffer.allocate(8 + dhcpBytes.length + 20 +14);
        ByteBuffer frameWithCrc = ByteBuffer.allocate(8 + dhcpBytes.length + 20 +14+ 4);
        frame.position(0);

        frame.put(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        frame.put(localMac);
        frame.put(etherType);
        frame.put(ipHeader.toBytes());
        frame.put(udpHeader.toBytes());
        frame.put(dhcpBytes);

        byte[] ethFoot = VpnSettings.crc32Bytes(frame.array());
        frameWithCrc.put(frame.array());
        frameWithCrc.put(ethFoot);

        dhcpRequestBuffer.clear();

        dhcpRequestBuffer.limit(8 + dhcpBytes.length + 20 + 14 + 20 + 4);
        dhcpRequestBuffer.put(controlPacket.serialize());
        dhcpRequestBuffer.put(cipher.encrypt(frameWithCrc.array(), 8 + dhcpBytes.length + 20 + 14 + 4));
        dhcpRequestBuffer.position(0);
        synchronized (tunnel) {
            tunnel.write(dhcpRequestBuffer);
        }
        dhcpRequestBuffer.clear();

        dhcpState = 1;

        lastDiscoverTime = System.currentTimeMillis();
    }

    /**
     * Converts the stored lease message in place into a RELEASE (option 53 = 7) with ciaddr set to
     * the leased address and options 50 and 51 and yiaddr zeroed, then sends it with the same
     * framing. Errors while changing options are ignored and the message goes out as far as it
     * got. Both the logoff and stop paths call it before CLOSE.
     */
    private void sendDhcpRelease(SocketChannel channel, ControlHeader controlPacket) throws IOException {
        if (dhcpMessage == null) {
            return; // no offer has come, so there is no lease to release
        }
        InetAddress serverAddr = InetAddress.getByAddress(this.serverIp);
        DhcpMessage releaseMsg = new DhcpMessage(serverAddr, 67);

        try {
            releaseMsg = dhcpMessage;
            releaseMsg.addOption(53, new byte[]{7});
            releaseMsg.setClientIp(dhcpMessage.getYourIp());
            byte[] zeroIp = new byte[]{0, 0, 0, 0};
            releaseMsg.addOption(50, zeroIp);
            releaseMsg.addOption(51, zeroIp);
            releaseMsg.setYourIp(zeroIp);
        } catch (Exception ignored) {
        }

        byte[] dhcpBytes = releaseMsg.toBytes();
        VpnSettings.packetId++;

        Ipv4Header ipHeader = new Ipv4Header();
        ipHeader.setTotalLength((short) (8 + dhcpBytes.length + 20));
        ipHeader.setIdentification(VpnSettings.packetId);
        ipHeader.setSourceIp("0.0.0.0");
        ipHeader.setDestIp("255.255.255.255");

        UdpHeader udpHeader = new UdpHeader();
        udpHeader.setLength((short) dhcpBytes.length);
        udpHeader.setSourcePort((short) 68);
        udpHeader.setDestPort((short) 67);

        controlPacket.length = (short) (8 + dhcpBytes.length + 14 + 20 + 4);

        ByteBuffer frame = ByteBuffer.allocate(8 + dhcpBytes.length + 20 + 14);
        ByteBuffer frameWithCrc = ByteBuffer.allocate(8 + dhcpBytes.length + 20 + 14 + 4);

        frameWithCrc.position(0);
        frame.position(0);
        frame.put(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        frame.put(localMac);
        frame.put(etherType);
        frame.put(ipHeader.toBytes());
        frame.put(udpHeader.toBytes());
        frame.put(dhcpBytes);

        byte[] ethFoot = VpnSettings.crc32Bytes(frame.array());

        frameWithCrc.put(frame.array());
        frameWithCrc.put(ethFoot);

        ByteBuffer releaseBuffer = ByteBuffer.allocate(8 + dhcpBytes.length + 20 + 14 + 4 + 20);
        releaseBuffer.limit(8 + dhcpBytes.length + 20 + 14 + 4 + 20);
        releaseBuffer.put(controlPacket.serialize());
        releaseBuffer.put(cipher.encrypt(frameWithCrc.array(), 8 + dhcpBytes.length + 20 + 14 + 4));
        releaseBuffer.position(0);

        while (releaseBuffer.hasRemaining()) {
            channel.write(releaseBuffer);
        }
        releaseBuffer.clear();
    }

    /**
     * Builds and establishes the TUN interface from the DHCP ACK: MTU 1300, the leased address as
     * /24, DNS servers from option 6 and routes from option 249, then opens input and output
     * streams on the descriptor and sets tunnelUp. Any previous descriptor is closed first.
     */
    private void initTunnel(byte[] clientIpBytes, byte[] dnsServerBytes, byte[] classlessRoutes) throws PackageManager.NameNotFoundException, UnknownHostException {
        String clientIpString = VpnSettings.bytesToIpAddress(clientIpBytes);
        Builder vpnBuilder = new Builder();
        vpnBuilder.setMtu(1300);

        vpnBuilder.addAddress(clientIpString, 24);

        // On API 21 and later, one fixed application package is excluded from the VPN and both
        // IPv4 and IPv6 are allowed on the interface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vpnBuilder.addDisallowedApplication("com.google.apps.contacts");
            vpnBuilder.allowFamily(OsConstants.AF_INET);        // ipv4
            vpnBuilder.allowFamily(OsConstants.AF_INET6);        // ipv6
        }

        // Publishes the leased address string through VpnSettings.
        VpnSettings.dhcpIp = clientIpString;

        if (dnsServerBytes != null) {
            try {
                int dnsLen = dnsServerBytes.length;
                ByteBuffer dnsServerAddrBuff = ByteBuffer.allocate(dnsLen);
                dnsServerAddrBuff.put(dnsServerBytes);
                byte[] dnsServerAddr = new byte[4];

                // Option 6 holds 4-byte addresses back to back; e.g. 8 bytes give two DNS servers.
                // Any failure stops adding further servers.
                for (int i = 0; i < dnsLen; i += 4) {
                    dnsServerAddrBuff.position(i);
                    dnsServerAddrBuff.get(dnsServerAddr);

                    String dns = VpnSettings.bytesToIpAddress(dnsServerAddr);
                    vpnBuilder.addDnsServer(dns);
                }
            } catch (Exception ignored) {
            }
        }

        if (classlessRoutes != null) {
            int buffLen = classlessRoutes.length;
            Log.i("SSLVPN_DecubeVpnService", "routingArray length  : " + String.valueOf(buffLen));
            ByteBuffer routeBuffer = ByteBuffer.allocate(buffLen);
            routeBuffer.put(classlessRoutes);
            routeBuffer.position(0);

            int subNetAddrLength;
            int nextIdx;
            // each entry: prefix length, significant address octets, 4-byte router
            for (int subNetIdx = 0; subNetIdx < buffLen; subNetIdx = nextIdx) {
                int subNet = classlessRoutes[subNetIdx] & 255;
                Log.i("SSLVPN_DecubeVpnService", "subNet : " + String.valueOf(subNet));
                subNetAddrLength = (int) Math.ceil((double) subNet / 8.0D);
                Log.i("SSLVPN_DecubeVpnService", "routingAddrLen : " + String.valueOf(subNetAddrLength));
                routeBuffer.position(subNetIdx + 1);
                subNetIdx++;
                nextIdx = subNetIdx + 4 + subNetAddrLength;
                if (nextIdx > buffLen) {
                    break;
                }

                byte[] routeAddr = new byte[subNetAddrLength];
                routeBuffer.get(routeAddr);
                routeBuffer.get(new byte[4]);
                if (routeAddr != null) {
                    // Significant octets padded with zeros to four bytes give the network address;
                    // a failing addRoute is only logged.
                    ByteBuffer routeAddrBuff = ByteBuffer.allocate(4);

                    try {
                        routeAddrBuff.put(routeAddr);
                        vpnBuilder.addRoute(VpnSettings.bytesToIpAddress(routeAddrBuff.array()), subNet);

                        Log.d("SSLVPN_DecubeVpnService", "add routing " + VpnSettings.bytesToIpAddress(routeAddrBuff.array()) + " / " + String.valueOf(subNet));
                    } catch (Exception ignored) {
                        Log.e("SSLVPN_DecubeVpnService", "add routing " + VpnSettings.bytesToIpAddress(routeAddrBuff.array()) + " / " + String.valueOf(subNet));
                    }
                }
            }
            // A /32 route to the stored auth server address is added only when option 249 was
            // present.
            String authServerAddr = VpnSettings.getDecryptedPref("authServerAddr");
            vpnBuilder.addRoute(authServerAddr, 32);
        }

        try {
            this.tunnelFd.close();
        } catch (Exception ignored) {
        }

        // Blocking mode on API 21 and later makes reads from tunIn wait for packets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vpnBuilder.setBlocking(true);
        }

        this.tunnelFd = vpnBuilder.setSession("").setConfigureIntent(this.configureIntent).establish();
        tunIn = new FileInputStream(tunnelFd.getFileDescriptor());
        tunOut = new FileOutputStream(tunnelFd.getFileDescriptor());
        // tunnelUp lets handleDataPacket write to tunOut and lets heartbeatHandler raise
        // heartbeatDue.
        tunnelUp = true;

        eventHandler.sendEmptyMessage(R.string.receive_ipaddress_end);

        lastDataTime = System.currentTimeMillis();
        arpBuffer = ByteBuffer.allocate(42);
        assignedIp = clientIpBytes;
    }

    /**
     * Handles the server's ENROLL reply: decrypts the header's client id with the transport then
     * the encryption cipher, the reverse of sendEnrollment, and leaves the cipher on transport for
     * all later traffic. Then derives clientHw, sends the first DHCP DISCOVER and starts the
     * keep-alive thread.
     */
    private void startSession(SocketChannel tunnel, ControlHeader controlPacket, ByteBuffer buffer) throws IOException {
        eventHandler.sendEmptyMessage(R.string.connect_ok);

        CipherType firstAlg = VpnSettings.getTransportCipherType();
        KeySize firstKey = VpnSettings.getTransportKeySpec();
        this.cipher.init(firstAlg, firstKey);
        controlPacket.clientId = this.cipher.decrypt(controlPacket.clientId, 16);

        firstAlg = VpnSettings.getEncryptionCipherType();
        firstKey = VpnSettings.getEncryptionKeySpec();
        this.cipher.init(firstAlg, firstKey);
        controlPacket.clientId = this.cipher.decrypt(controlPacket.clientId, 16);

        firstAlg = VpnSettings.getTransportCipherType();
        firstKey = VpnSettings.getTransportKeySpec();
        this.cipher.init(firstAlg, firstKey);

        byte[] dhcpClientHwBytes = new byte[4];
        System.arraycopy(controlPacket.clientId, 0, dhcpClientHwBytes, 0, dhcpClientHwBytes.length);
        String en = VpnSettings.encodeHex(dhcpClientHwBytes);
        // Example: decrypted bytes 01 02 03 04 give the six bytes ca fe 01 02 03 04.
        this.clientHw = VpnSettings.hexToBytes("cafe" + en);

        connectTime = System.currentTimeMillis();

        sendDhcpDiscover(tunnel, this.controlPacket);

        writerTask = new KeepAliveSender(tunnel, heartbeatIntervalMs, heartbeatHandler, sendQueue);

        writerThread = new Thread(writerTask);
        // Daemon, so it does not keep the process alive; closeVpn, sendLogoff and the end of
        // connectOnce interrupt it.
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /**
     * Dispatches one complete frame (header plus payload, payloadLength bytes) by packet type:
     * ENROLL with the ENROLL operation starts the session, DATA frames longer than the 34 bytes of
     * control and Ethernet headers go to handleDataPacket, and the rest are dropped. Every frame
     * refreshes lastServerPacketTime, so any server traffic resets the silence timeout.
     */
    private void handlePacket(SocketChannel tunnel, ControlHeader header, int payloadLength, ByteBuffer packetBuffer) throws IOException {
        this.lastServerPacketTime = System.currentTimeMillis();
        if (header.highNibble == PacketType.ENROLL.getValue()) {
            if (header.lowNibble == SessionOp.ENROLL.getValue()) {
                this.startSession(tunnel, header, packetBuffer);
            }
        } else if (header.highNibble == PacketType.ACK.getValue()) {
            packetBuffer.clear();
        } else if (header.highNibble == PacketType.ADDRESS.getValue()) {
            packetBuffer.clear();
        } else if (header.highNibble == PacketType.DATA.getValue()) {
            if (payloadLength > 34) {
                this.handleDataPacket(tunnel, header, payloadLength, packetBuffer);
            }
        } else {
            packetBuffer.clear();
        }
    }

    /**
     * Decrypts the Ethernet frame after the 20-byte header in place, then reads fields at fixed
     * offsets: EtherType at 32, IPv4 protocol at 43, UDP header at 54, DHCP at 62, ARP sender IP
     * at 48 and target IP at 58. ARP requests for the leased address get a reply, UDP from port 67
     * goes to handleDhcpPacket, and anything else is written from offset 34 to the TUN interface
     * once it is up.
     */
    private void handleDataPacket(SocketChannel tunnel, ControlHeader header, int payloadLength, ByteBuffer packetBuffer) throws IOException {
        byte[] payloadArr = new byte[payloadLength - 20];
        packetBuffer.limit(payloadLength);
        packetBuffer.position(20);
        packetBuffer.limit(payloadLength);
        packetBuffer.get(payloadArr);
        packetBuffer.position(20);
        packetBuffer.put(this.cipher.decrypt(payloadArr, payloadArr.length));
        byte[] ethTypeArr = new byte[2];
        packetBuffer.position(32);
        packetBuffer.get(ethTypeArr);
        String etherTypeArp = "0806";
        String etherTypeHex = VpnSettings.bytesToHex(ethTypeArr);

        if (etherTypeHex.equals(etherTypeArp)) {
            packetBuffer.position(58);
            byte[] targetIp = new byte[4];
            packetBuffer.get(targetIp);
            byte[] noAddress = new byte[]{0, 0, 0, 0};

            // answer ARP requests for the assigned address
            if (Arrays.equals(targetIp, this.assignedIp) && this.assignedIp != noAddress) {
                byte[] senderIp = new byte[4];
                packetBuffer.position(48);
                packetBuffer.get(senderIp);
                this.arpBuffer.clear();
                this.arpBuffer.position(0);
                this.arpBuffer.put(this.clientHw);
                this.arpBuffer.put(this.localMac);

                // The 42-byte reply: destination clientHw, source localMac, then EtherType ARP,
                // hardware Ethernet, protocol IPv4, lengths 6 and 4, operation 2, then localMac
                // and the leased address as sender, clientHw and the requester's IP as target.
                byte[] arpReplyHeader = VpnSettings.hexToBytes("08060001" + "08000604" + "0002");
                this.arpBuffer.put(arpReplyHeader);
                this.arpBuffer.put(this.localMac);
                this.arpBuffer.put(this.assignedIp);
                this.arpBuffer.put(this.clientHw);
                this.arpBuffer.put(senderIp);
                // 62 bytes = 20-byte header + 42-byte encrypted ARP frame, matching the length set
                // on controlPacket.
                ByteBuffer sendPacket = ByteBuffer.allocate(62);
                this.controlPacket.length = 42;
                sendPacket.put(this.controlPacket.serialize());
                byte[] encryptedArp = this.cipher.encrypt(this.arpBuffer.array(), 42);
                sendPacket.put(encryptedArp);
                sendPacket.position(0);

                while (sendPacket.hasRemaining()) {
                    tunnel.write(sendPacket);
                }
            }
        } else {
            boolean fromDhcpServer;
            packetBuffer.position(43);
            // 17 is UDP; 62 bytes are needed to hold the control, Ethernet, IP and UDP headers.
            if (packetBuffer.get() == 17 && payloadLength >= 62) {
                byte[] udpHeaderBytes = new byte[8];
                packetBuffer.position(54);
                packetBuffer.get(udpHeaderBytes);
                UdpHeader hdr = new UdpHeader(udpHeaderBytes);
                if(hdr.peekSourcePort() == 67){
                    fromDhcpServer = true;
                }else{
                    fromDhcpServer = false;
                }
            } else {
                fromDhcpServer = false;
            }

            if (!fromDhcpServer) {
                if (tunnelUp) {
                    // Frames arriving before the interface exists are dropped. Example:
                    // payloadLength 134 writes the 100 bytes from offset 34.
                    byte[] ipPacket = new byte[payloadLength - 34];
                    packetBuffer.position(34);
                    packetBuffer.get(ipPacket);
                    this.previousPacket = this.lastPacket;
                    this.lastPacket = ipPacket;

                    this.tunOut.write(ipPacket, 0, ipPacket.length);
                    this.lastDataTime = System.currentTimeMillis();
                }
            } else {
                this.handleDhcpPacket(tunnel, packetBuffer, payloadLength);
            }
        }

    }

    /**
     * Parses a DHCP reply from offset 62 and acts only when its client hardware address equals
     * localMac. An OFFER in state 1 is stored and answered with a REQUEST; an ACK in state 2 binds
     * the lease, builds the interface, announces the address, starts the packet pump and after 1 s
     * starts the login task; an ACK in state 3 only refreshes the stored lease after a renewal.
     * Any exception, such as a missing option 53, is printed and the reply dropped.
     */
    private void handleDhcpPacket(SocketChannel tunnel, ByteBuffer pktBuffer, int payloadLength) {
        byte[] dhcpBytes = new byte[payloadLength - 62];
        pktBuffer.position(62);
        pktBuffer.get(dhcpBytes);
        byte[] udpHeaderBytes = new byte[8];
        pktBuffer.position(54);
        pktBuffer.get(udpHeaderBytes);

        if (new UdpHeader(udpHeaderBytes).peekSourcePort() == 67) {
            try {
                DhcpMessage packetMsg = new DhcpMessage(dhcpBytes);
                byte[] clientHwAddr = new byte[6];
                byte[] messageType = packetMsg.getOption(53);
                System.arraycopy(packetMsg.getClientHwAddr(), 0, clientHwAddr, 0, 6);
                if (Arrays.equals(this.localMac, clientHwAddr)) {
                    switch (messageType[0]) {
                        case 2:
                            this.dhcpMessage = packetMsg;
                            if (this.dhcpState == 1) {
                                sendDhcpRequest(tunnel, this.controlPacket, packetMsg);
                            }
                            break;
                        case 5:
                            if (this.dhcpState == 2) {

                                this.dhcpState = 3;
                                byte[] ip = packetMsg.getYourIp();
                                byte[] dns = packetMsg.getOption(6);
                                byte[] classless = packetMsg.getOption(249);
                                this.dhcpMessage = packetMsg;
                                this.assignedIp = packetMsg.getYourIp();
                                this.serverIp = packetMsg.getOption(54);
                                // Renewal is due at half the lease; e.g. option 51 = 3600 s gives
                                // now + 1800000 ms. Integer division drops the half second for odd
                                // values.
                                this.leaseExpiry = VpnSettings.bytesToInt(packetMsg.getOption(51)) / 2 * 1000L + System.currentTimeMillis();
                                this.initTunnel(ip, dns, classless);
                                this.sendAddressNotice(tunnel, ip);
                                this.dhcpMessage = packetMsg;

                                eventHandler.sendEmptyMessage(R.string.send_auth);

                                // The pump gets tunIn, the addresses, the shared cipher,
                                // heartbeatHandler, sendQueue and this channel.
                                relayTask = new TunnelPacketPump(this.tunIn, this.clientMac, this.clientHw, this.localMac, this.etherType, this.cipher, this.heartbeatHandler, sendQueue, tunnel);
                                readerThread = new Thread(relayTask);
                                readerThread.setPriority(Thread.MAX_PRIORITY);
                                readerThread.setDaemon(true);
                                readerThread.start();

                                // Blocks this connection thread, and so all reading from the
                                // server, for 1 s before the login task starts; its result comes
                                // back through handleLoginResponse.
                                Thread.sleep(1000L);
                                String authServerAddress = VpnSettings.getAuthServerAddr();
                                String authServerPortStr = VpnSettings.getAuthServerAddrPort();
                                new Thread(new LoginTask(authServerAddress, Integer.valueOf(authServerPortStr), userIdBytes, passwordBytes, this)).start();


                                break;
                            }
                            if (dhcpState == 3) {
                                this.dhcpState = 3;
                                this.dhcpMessage = packetMsg;
                                this.assignedIp = packetMsg.getYourIp();
                                this.serverIp = packetMsg.getOption(54);
                                this.leaseExpiry = VpnSettings.bytesToInt(packetMsg.getOption(51)) / 2 * 1000L + System.currentTimeMillis();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Runs after each handled read. Flags server silence longer than heartbeatTimeoutMs + 1 s,
     * resends DISCOVER or REQUEST every 3 s while in state 1 or 2 (counts 0 to 3 allow four
     * resends, then resendRequested is set and the method returns), and renews the lease once
     * leaseExpiry has passed, clearing it so each expiry sends one renewal.
     */
    private void checkTimeouts(SocketChannel tunnel) throws IOException {
        long discoverElapsed = System.currentTimeMillis() - lastDiscoverTime;
        long requestElapsed = System.currentTimeMillis() - lastRequestTime;
        long heartbeatElapsed = System.currentTimeMillis() - lastServerPacketTime;
        long dataTimeout = System.currentTimeMillis() - lastDataTime;

        if(heartbeatElapsed > heartbeatTimeoutMs+1000 && lastServerPacketTime != 0L){
            Log.e("SSLVPN_DecubeVpnService","offsetInHeartbeat :" + String.valueOf(heartbeatElapsed));
            Log.e("SSLVPN_DecubeVpnService","offsetInHeartBeatValue : " + String.valueOf(heartbeatTimeoutMs+1000));
            heartbeatDue = true;
        }


        if (discoverElapsed > 3000L && dhcpState == 1) {
            if(this.dhcpDiscoverRetryCount>3){
                resendRequested = true;
                return;
            }else{
                sendDhcpDiscover(tunnel, controlPacket);
                eventHandler.sendEmptyMessage(R.string.dhcp_retry);
                dhcpDiscoverRetryCount += 1;
                Log.e("SSLVPN_DecubeVpnService","dhcpDiscoverRetryCount ++");
            }
        }
        if (requestElapsed > 3000L && dhcpState == 2) {
            if(this.dhcpRequestRetryCount > 3){
                resendRequested = true;
                return;
            }else{
                sendDhcpRequest(tunnel, controlPacket, dhcpMessage);
                eventHandler.sendEmptyMessage(R.string.dhcp_retry);
                dhcpRequestRetryCount += 1;
                Log.e("SSLVPN_DecubeVpnService", "dhcpRequestRetryCount ++");
            }
        }

        if (leaseExpiry <= System.currentTimeMillis() && leaseExpiry != 0L) {
            leaseExpiry = 0L;
            sendDhcpRenewal(tunnel, controlPacket);
        }
    }

    /**
     * Stops both worker threads, clears the leased address and tunnelUp, and closes the streams
     * and descriptor. If any close throws, the catch repeats the same reset so the fields still
     * end cleared; the server channel is not touched here.
     */
    public void closeVpn() {

        Log.e("SSLVPN_DecubeVpnService","vpnClose call");
        try {
            if (writerThread != null) {
                writerThread.interrupt();
                writerThread = null;
            }

            if (readerThread != null) {
                readerThread.interrupt();
                readerThread = null;
            }
            reconnectPending = false;
            assignedIp = new byte[4];
            tunnelUp = false;

            if (tunIn != null) {
                tunIn.close();
            }

            if (tunOut != null) {
                tunOut.close();
            }

            tunIn = null;
            tunOut = null;
            if (tunnelFd != null) {
                tunnelFd.close();
            }

            tunnelFd = null;
            authRequested = false;

        } catch (Exception ex) {
            ex.printStackTrace();

            if (writerThread != null) {
                writerThread.interrupt();
                writerThread = null;
            }

            if (readerThread != null) {
                readerThread.interrupt();
                readerThread = null;
            }

            reconnectPending = false;
            assignedIp = new byte[4];
            tunnelUp = false;
            tunIn = null;
            tunOut = null;

            if (tunnelFd != null) {
                try {
                    tunnelFd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            tunnelFd = null;
            tunnelFd = null;
            authRequested = false;
        }
    }

    /**
     * Forwards status message ids to all registered callbacks.
     */
    private Handler eventHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // beginBroadcast and finishBroadcast must pair; N is a snapshot of the callbacks alive
            // at this moment.
            final int N = callbacks.beginBroadcast();
            for (int i=0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onStatusChanged(msg.what);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
            return false;
        }
    });

    /**
     * Shows message.what as a string resource id in a short toast; the two handlers in this class
     * use their own callbacks.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }


    /**
     * Handed to both worker tasks. Message 0 sets heartbeatDue only while the interface is up and
     * no stop is pending, and the read loop then logs off and ends the attempt; other codes are
     * ignored.
     */
    private Handler heartbeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                if(!stopRequested) {
                    if(tunnelUp) {
                        heartbeatDue = true;
                    }
                }
            }
        }
    };

    /**
     * Only sets flags; the read loop sends the release and close when it next selects a key, and
     * run then stops.
     */
    @Override
    public void onRevoke() {
        this.dhcpState = 0;
        tunnelUp = false;
        stopRequested = true;
    }

    /**
     * Broadcasts the disconnected status, drops a still-queued status 1 from onCreate and
     * interrupts the connection thread; called from the end of run and from a failed logout.
     */
    public void disconnectVpn() {
        Log.e("SSLVPN_DecubeVpnService","vpnClose2");
        reconnectPending = false;
        eventHandler.sendEmptyMessage(R.string.disconnected);
        eventHandler.removeMessages(1);

        if (mainThread != null) {
            mainThread.interrupt();
        }

        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Status 1 is queued before the super call; disconnectVpn removes it if it is still
        // pending.
        eventHandler.sendEmptyMessage(1);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Success is recognised only by a fixed logout page name in the response; cookies are then
     * kept for logout and two success statuses go out. Otherwise authFailed is set, so the read
     * loop logs off and may reconnect, unless the page's alert text lacks the code (00), in which
     * case stopRequested ends the connection. The alert and any reset URL are stored in secure
     * preferences.
     */
    public void handleLoginResponse(String responseTXT, List<Cookie> cookies){
        String resetPassUrl = null;
        if(responseTXT.indexOf("logout.cgi") < 0) {

            eventHandler.sendEmptyMessage(R.string.connect_error1);
            this.authenticated = false;
            stopRequested = false;
            authFailed = true;
            tunnelUp = false;
            Log.e("SSLVPN_DecubeVpnService",responseTXT);

            // Each match overwrites alertMsg, so the last alert('...') call in the page wins.
            Pattern pattern = Pattern.compile("alert\\(\\'(.+)\\'\\)\\;");
            Matcher matcher = pattern.matcher(responseTXT);

            Log.e("SSLVPN_DecubeVpnService","responseTXT : " + responseTXT);
            String alertMsg = null;
            while (matcher.find()) {
                alertMsg = matcher.group(1);
            }

            if(alertMsg != null){
                // Code (07) stores two fixed notices and error code 07; any other alert is stored
                // as the notice itself.
                if ( alertMsg.indexOf("(07)") >= 0 ) {

                    VpnSettings.putSecurePref("resetNotice","로그인 실패횟수초과로 계정이 비활성화 되었습니다.\n귀사의 담당자에게 문의하여 계정을 활성화 하십시오.", false);
                    VpnSettings.putSecurePref("resetNotice2","1500-0000 로 전화 연결 후 음성 안내에 따라 3번, 3번, 2번을 선택. 상담원에게 Mobile VPN 가입 고객임을 알려주시면 빠른 응대가 가능합니다.", false);
                    VpnSettings.putSecurePref("errorCode", "07", false);

                } else {
                    VpnSettings.putSecurePref("resetNotice",alertMsg, false);
                }

                if ( alertMsg.indexOf("(00)") < 0 ) {

                    stopRequested = true;
                    authFailed = false;
                }
            }

            // A reset URL is stored only when the page assigns a non-empty one and neither it nor
            // the alert is an unreplaced template token.
            if(responseTXT.indexOf("resetPassUrl = \"\"") < 0) {

                pattern = Pattern.compile("var resetPassUrl = \"(.+)\";");
                matcher =  pattern.matcher(responseTXT);

                while (matcher.find()) {
                    resetPassUrl = matcher.group(1);
                }

                if ( alertMsg != null && resetPassUrl != null &&
                        !alertMsg.equals("_UAUTH_TAG_RESULT_") && !resetPassUrl.equals("_UAUTH_TAG_PASSWD_URL_") ) {
                    VpnSettings.putSecurePref("resetNoticeUrl", resetPassUrl, false);
                }
            }

            eventHandler.sendEmptyMessage(R.string.no_authstatus);

        }else{
            authenticated = true;
            DcubeVpnService.cookies = cookies;
            eventHandler.sendEmptyMessage(R.string.connect_ok3);
            eventHandler.sendEmptyMessage(R.string.connect_ok_finish);
        }

    }

    /**
     * Success is judged by a fixed page name in the response. On success, stopRequested lets the
     * read loop release the lease and close at its next key; on failure the VPN and service are
     * torn down at once on the logout thread.
     */
    public void handleLogoutResponse(String responseTXT){
        authenticated = false;
        if( responseTXT.indexOf("user.cgi") < 0 ) {
            // fail notice
            VpnSettings.writeLog("로그아웃에 실패했습니다.", 1);
            Log.e("SSLVPN_DecubeVpnService","로그아웃 실패");
            tunnelUp = false;
            stopRequested = true;
            closeVpn();
            disconnectVpn();
            this.onDestroy();
        } else {
            VpnSettings.writeLog("로그아웃에 성공했습니다.", 0);
            eventHandler.sendEmptyMessage(R.string.logout);
            Log.e("SSLVPN_DecubeVpnService","로그아웃 완료");
            tunnelUp = false;
            stopRequested = true;
        }
    }

}
