/*
 * Timer task that sends an empty JSON object over a push connection's socket to keep the link
 * alive. When that send throws SocketException, it closes the socket and blocks in the
 * connection's reconnect loop until reconnected or closed.
 */
package com.prilelia.push;

import java.net.SocketException;
import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {

    private PushConnection connection;
    private String host;
    private int port;

    KeepAliveTask(PushConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void run() {
        try {
          connection.messageSocket.send("{}");
        } catch (SocketException e) {
            try {
                connection.messageSocket.socket.close();
                connection.reconnectLoop(host, port);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            // Other I/O failures are only printed; the timer keeps running and tries again on the
            // next tick.
            e.printStackTrace();
        }
    }
}
