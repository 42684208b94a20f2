/*
 * Reads raw packets from a tun file stream and wraps each in an Ethernet-style frame with a CRC32
 * trailer. It encrypts the frame with a CipherSession, prefixes a DATA control header, and writes
 * the result to the socket channel. run loops until end of stream, interruption or any error; on
 * error it sends message 0 to the handler. Writes hold the channel's monitor, so other code
 * locking the same channel cannot interleave bytes within a packet.
 */
package com.welvovio.sslvpnc.service;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welvovio.sslvpnc.a.PacketType;
import com.welvovio.sslvpnc.b.CipherSession;
import com.welvovio.sslvpnc.c.ControlHeader;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.io.FileInputStream;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;

public class TunnelPacketPump implements Runnable {
    private ControlHeader header;
    private ByteBuffer readBuffer;
    private SocketChannel channel;
    private CipherSession cipher;
    private FileInputStream tunStream;
    private byte[] destMac;
    private byte[] sourceMac;
    private byte[] etherType;
    private long counter;
    private Handler handler;
    private Queue<ByteBuffer> queue;

    public TunnelPacketPump(FileInputStream stream, byte[] clientMac, byte[] destMac, byte[] sourceMac, byte[] etherType, CipherSession enc, Handler handler, Queue<ByteBuffer> queue, SocketChannel channel) throws SocketException {
        this.channel = channel;
        tunStream = stream;

        header = new ControlHeader(PacketType.DATA, 8, clientMac); // 헤더 설정
        this.destMac = destMac;
        this.sourceMac = sourceMac;
        this.etherType = etherType;
        cipher = enc;
        readBuffer = ByteBuffer.allocate(16384);
        counter = 0;
        this.handler = handler;
        this.queue = queue;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            channel.socket().setSendBufferSize(65536);
        } else {
            this.channel.socket().setSendBufferSize(26214000);
        }
    }

    /**
     * For n bytes read, destMac, sourceMac and etherType must total 14 bytes to fill the 14 + n
     * frame. The CRC32 adds 4 bytes for 18 + n, and header.length records 18 + n. For example, n =
     * 100 gives a 114-byte frame, 118 bytes to encrypt and a 138-byte packet buffer.
     */
    private ByteBuffer buildPacket(int bytesRead, ByteBuffer readBuffer) {
        header.length = (short) (18 + bytesRead);
        byte[] data = new byte[bytesRead];
        System.arraycopy(readBuffer.array(), 0, data, 0, bytesRead);

        ByteBuffer frame = ByteBuffer.allocate(14 + bytesRead);
        ((Buffer) frame).clear();
        ((Buffer) frame).limit(14 + bytesRead);
        ((Buffer) frame).position(0);
        frame.put(destMac);
        frame.put(sourceMac);
        frame.put(etherType);
        frame.put(data);

        ByteBuffer frameWithCrc = ByteBuffer.allocate(18 + bytesRead);
        byte[] checksum = VpnSettings.crc32Bytes(frame.array());
        frameWithCrc.put(frame.array());
        frameWithCrc.put(checksum); // destMac + sourceMac + etherType + data + check

        // Do the cipher
        byte[] raw = cipher.encrypt(frameWithCrc.array(), 18 + bytesRead);
        ByteBuffer dataB = ByteBuffer.wrap(raw);

        // Capacity is 20 bytes beyond the plaintext length, and the serialized header plus the
        // ciphertext must fit in it.
        ByteBuffer packet = ByteBuffer.allocate(38 + bytesRead);
        packet.put(header.serialize());
        packet.put(dataB);
        ((Buffer) packet).position(0);
        // Only the position is reset, so the limit stays at capacity and the caller writes all 38
        // + n bytes.
        return packet;
    }

    public void run() {
        int bytesRead = 0;
        int minus = 1;
        while (bytesRead != -1) {
            if (Thread.interrupted()) break;

            try {
                ((Buffer) readBuffer).clear();
                ((Buffer) readBuffer).position(0);
                // Reads into the backing array from index 0, up to 16384 bytes; a result of -1
                // ends the loop after this pass.
                bytesRead = tunStream.read(readBuffer.array()); // IOException
                if (bytesRead > 0) {
                    ((Buffer) readBuffer).position(0);
                    ByteBuffer packet = this.buildPacket(bytesRead, readBuffer);
                    synchronized (channel) {
                        while (packet.hasRemaining()) {
                            channel.write(packet);
                        }
                        // Before Lollipop, a sent packet raises minus, and an empty read lowers it
                        // to no less than 1 and then sleeps 100 / minus ms. For example, after
                        // four sends minus is 5, so the next empty read makes it 4 and sleeps 25
                        // ms; with minus at 1 the sleep is 100 ms.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            minus = minus + 1;
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (minus > 1) minus = minus - 1;
                        Thread.sleep(100 / minus);
                    }
                }
            } catch (Exception e) {
                Log.e("WELVOVIO SSSSS ", "packet end");
                e.printStackTrace();
                // The interrupt flag is set so the thread stays marked as stopped, and the empty
                // message tells the handler that the pump has ended.
                Thread.currentThread().interrupt();
                tunStream = null;
                handler.sendEmptyMessage(0);

                break;
            }
        }
    }
}
