/*
 * Sends a fixed keep-alive packet over a socket channel in a loop until its thread is interrupted
 * or a write or sleep fails.
 */
package com.welvovio.sslvpnc.service;

import android.os.Handler;

import com.welvovio.sslvpnc.a.KeepAliveOp;
import com.welvovio.sslvpnc.a.PacketType;
import com.welvovio.sslvpnc.c.ControlHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Queue;

public class KeepAliveSender implements Runnable {
    private SocketChannel channel;
    private ByteBuffer buffer;
    private long delayMillis;
    private int sequence = 0;
    private Handler handler;
    private Queue<ByteBuffer> queue;

    public KeepAliveSender(SocketChannel channel, long delayMillis, Handler handler, Queue<ByteBuffer> queue) {
        this.channel = channel;
        buffer = ByteBuffer.allocate(20);
        // Pauses 100 ms less than the interval passed in; for example, 30000 gives 29900 ms
        // between sends.
        this.delayMillis = delayMillis - 100;
        buffer.put(new ControlHeader(PacketType.KEEP_ALIVE, KeepAliveOp.DEFAULT).serialize()); // 헤더 설정
        buffer.order(ByteOrder.LITTLE_ENDIAN); // little 엔디안으로 설정.
        sequence = 0;
        this.handler = handler;
        this.queue = queue;
    }

    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // 패킷 전송
                ((Buffer) buffer).position(0);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // 딜레이 발생
                Thread.sleep(delayMillis);
            } catch (Exception e) {
                // Catching InterruptedException clears the interrupt flag, so the flag is set
                // again before leaving the loop.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
