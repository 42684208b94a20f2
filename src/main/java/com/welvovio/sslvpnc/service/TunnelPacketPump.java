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
    private ControlHeader cipher;
    private ByteBuffer readBuffer;
    private SocketChannel channel;
    private CipherSession encryptor;
    private FileInputStream tunStream;
    private byte[] sessionId;
    private byte[] clientId;
    private byte[] token;
    private long counter;
    private Handler handler;
    private Queue<ByteBuffer> queue;

    public TunnelPacketPump(FileInputStream stream, byte[] keyType, byte[] sessionId, byte[] clientId, byte[] token, CipherSession enc, Handler handler, Queue<ByteBuffer> queue, SocketChannel channel) throws SocketException {
        this.channel = channel;
        tunStream = stream;

        cipher = new ControlHeader(PacketType.DATA, 8, keyType); // 헤더 설정
        this.sessionId = sessionId;
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.token = token;
        encryptor = enc;
        readBuffer = ByteBuffer.allocate(16384);
        counter = 0;
        this.handler = handler;
        this.queue = queue;

        if (Build.VERSION.SDK_INT == 19) {
            channel.socket().setSendBufferSize(65536);
        } else {
            this.channel.socket().setSendBufferSize(26214000);
        }
    }

    private ByteBuffer buildPacket(int bytesRead, ByteBuffer readBuffer) {
        cipher.length = (short) (18 + bytesRead);
        byte[] data = new byte[bytesRead];
        System.arraycopy(readBuffer.array(), 0, data, 0, bytesRead);

        ByteBuffer tpkt = ByteBuffer.allocate(14 + bytesRead);
        ((Buffer) tpkt).clear();
        ((Buffer) tpkt).limit(14 + bytesRead);
        ((Buffer) tpkt).position(0);
        tpkt.put(sessionId);
        tpkt.put(clientId);
        tpkt.put(token);
        tpkt.put(data);

        ByteBuffer buf1 = ByteBuffer.allocate(18 + bytesRead);
        byte[] checksum = VpnSettings.crc32Bytes(tpkt.array());
        buf1.put(tpkt.array());
        buf1.put(checksum); //buf1 sessionId + clientId + token + data + check

        // Do the cipher
        byte[] raw = encryptor.encrypt(buf1.array(), 18 + bytesRead);
        ByteBuffer dataB = ByteBuffer.wrap(raw);

        ByteBuffer packet = ByteBuffer.allocate(38 + bytesRead);
        packet.put(cipher.serialize());
        packet.put(dataB);
        ((Buffer) packet).position(0);
        return packet;
    }

    public void run() {
        int bytesRead = 0;
        int minus = 1;
        while (bytesRead != -1) {
            Thread.currentThread();
            if (Thread.interrupted()) break;

            try {
                ((Buffer) readBuffer).clear();
                ((Buffer) readBuffer).position(0);
                bytesRead = tunStream.read(readBuffer.array()); // IOException
                if (bytesRead > 0) {
                    ((Buffer) readBuffer).position(0);
                    ByteBuffer packet = this.buildPacket(bytesRead, readBuffer);
                    synchronized (channel) {
                        while (packet.hasRemaining()) {
                            channel.write(packet);
                        }
                        if (Build.VERSION.SDK_INT < 21) {
                            minus = minus + 1;
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT < 21) {
                        if (minus > 1) minus = minus - 1;
                        Thread.sleep(100 / minus);
                    }
                }
            } catch (Exception e) {
                Log.e("WELVOVIO SSSSS ", "packet end");
                e.printStackTrace();
                Thread.currentThread().interrupt();
                tunStream = null;
                handler.sendEmptyMessage(0);

                break;
            }
        }
    }
}
