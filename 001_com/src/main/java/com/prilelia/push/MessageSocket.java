/*
 * Frames messages over a blocking socket as a four-byte length followed by the message bytes. send
 * and receive hold separate locks, so one thread can write while another reads, yet two writers
 * cannot interleave their frames. PushConnection assigns socket before any call.
 */
package com.prilelia.push;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;

public final class MessageSocket {
    Socket socket;

    private static Charset UTF8 = Charset.forName("utf-8");

    private final Object writeLock = new Object();

    public final void send(String message) throws IOException {
        // The length prefix counts these bytes, not the string's characters.
        final byte[] messageBytes = message.getBytes();

        // ByteBuffer is big-endian by default, so a 2-byte message is preceded by 00 00 00 02.
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        IntBuffer inbuf = buffer.asIntBuffer();
        inbuf.put(messageBytes.length);
        synchronized (writeLock) {
            socket.getOutputStream().write(buffer.array());
            socket.getOutputStream().write(messageBytes);
        }
    }

    private final Object readLock = new Object();


    public final String receive() throws IOException, InterruptedException {
        byte[] lengthBytes = new byte[Integer.BYTES];

        byte[] messageBytes;
        synchronized (readLock) {
            InputStream inputStream = this.socket.getInputStream();
            // Polls once a second until the whole length prefix is available.
            while (inputStream.available() < Integer.BYTES) {
                Thread.sleep(1000);
            }
            inputStream.read(lengthBytes);
            int length = ByteBuffer.wrap(lengthBytes).getInt(0);

            messageBytes = new byte[length];
            // read() may return fewer bytes than requested, so keep reading until the message is complete
            int offset = 0;
            while (offset < length) {
                int count = inputStream.read(messageBytes, offset, length - offset);
                if (count < 0) {
                    // A negative count means end of stream; the rest of the array stays zero.
                    break;
                }
                offset += count;
            }
        }
        return new String(messageBytes, UTF8);
    }

    public final boolean isConnected() {
        // True only when a socket has been assigned, has connected and is not closed.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }
}
