/*
 * Keeps a persistent framed-JSON link to the push server. connect opens the socket and identifies
 * the client by a stored client ID, or else requests a new ID and stores it. It then schedules a
 * keep-alive every minute. readMessage blocks for the next message, confirms it and parses it,
 * reconnecting after I/O errors until close is called. Checked exceptions leave connect and
 * readMessage unchecked through sneakyThrow.
 */
package com.prilelia.push;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public final class PushConnection {
    private ObjectMapper mapper = new ObjectMapper();
    protected MessageSocket messageSocket = new MessageSocket();
    private PushTokenStorage tokenStore;
    private String host;
    private int port;

    private Timer keepAliveTimer;
    /**
     * Volatile because close sets it on one thread while the receive and keep-alive threads read
     * it.
     */
    private volatile boolean closed;

    public PushConnection(PushTokenStorage tokenStore) {
        this.tokenStore = tokenStore;
    }

    public final synchronized void connect(String host, int port) {
        try {
            // Does nothing when already connected, so reconnectLoop can call it repeatedly.
            if (!messageSocket.isConnected()) {
                this.host = host;
                this.port = port;
                Socket socket = new Socket();
                messageSocket.socket = socket;
                messageSocket.socket.connect(new InetSocketAddress(host, port));

                String clientId;
                // With a stored ID the handshake is a single send; without one it sends "{}" and
                // expects a reply whose clientID field is saved for later connects.
                if ((clientId = tokenStore.loadToken()) != null) {
                    messageSocket.send("{\"clientID\":\"" + clientId + "\"}");
                } else {
                    messageSocket.send("{}");
                    JsonNode tree = mapper.readTree(messageSocket.receive());
                    tokenStore.saveToken(tree.get("clientID").getTextValue());
                }
                // Cancelling the previous timer keeps reconnects from stacking keep-alive tasks.
                if (keepAliveTimer != null) {
                    keepAliveTimer.cancel();
                }
                keepAliveTimer = new Timer("KeepAliveDesktopPush");
                // First keep-alive after 60 seconds, then one every 60 seconds.
                keepAliveTimer.schedule(new KeepAliveTask(PushConnection.this, host, port), 60000,
                        60000);
            }
        } catch (Throwable e) {
            // Rethrows the original exception unchanged even though connect declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Waits 30 seconds before each attempt and returns early once close has been called. An
     * UnknownHostException is logged as a short message; other failures print their stack trace.
     */
    protected final synchronized void reconnectLoop(final String host, final int port) throws InterruptedException {
        while (!messageSocket.isConnected()) {
            Thread.sleep(30_000);
            if (closed) {
                return;
            }
            try {
                connect(host, port);
            } catch (Exception e) {
                if (e instanceof UnknownHostException) {
                    Logger.getGlobal()
                            .info(e.getLocalizedMessage());
                } else {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void close() throws IOException {
        // Set before the socket closes, so a read failing on the closed socket ends instead of
        // reconnecting.
        closed = true;
        messageSocket.socket.close();
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
    }

    public final JsonNode readMessage() {
        try {
            while (true) {
                try {
                    String message = messageSocket.receive();
                    sendConfirmation();

                    return mapper.readTree(message);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    // Parse errors are rethrown without a reconnect.
                    throw e;
                } catch (IOException e) {
                    if (closed) {
                        throw e;
                    }
                    e.printStackTrace();
                    // Waits 5 seconds; reconnectLoop then adds its own 30-second wait before the
                    // first attempt.
                    Thread.sleep(5000);
                    reconnectLoop(host, port);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void sendConfirmation() throws IOException {
        messageSocket.send("{\"confirmed\":true}");
    }

    public final boolean isConnected() {
        return messageSocket.isConnected();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates; the declared return type
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
