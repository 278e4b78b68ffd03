/*
 * Static entry point holding one shared PushConnection to the push server. start and
 * startReceiving create and connect it. startReceiving also launches a named background thread
 * that reads each message, confirms it and hands it to the listener on the JavaFX thread, looping
 * until stop clears the field. connect only tries to open a separate asynchronous channel and
 * reports the outcome to its listener.
 */
package com.prilelia.push;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;

import javafx.application.Platform;

import org.codehaus.jackson.JsonNode;

public final class PushClient {

    private static final PushTokenStorage tokenStore = new PushTokenStore();
    private static   PushConnection connection;

    public static void start() {
        connection = new PushConnection(tokenStore);
        connection.connect("pushserver.example", 4998);
    }

    public static boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public static void connect(ConnectionErrorListener listener) {
        try {
            AsynchronousSocketChannel clientSocket = AsynchronousSocketChannel.open();
            clientSocket.connect(new InetSocketAddress("pushserver.example", 4998), null,
                    new ConnectCallback(listener));
        } catch (IOException e) {
            e.printStackTrace();
            Platform.runLater(() -> listener.onError(e));
        }
    }

    public static synchronized void startReceiving(final MessageListener listener) {
        // When a connection already exists, nothing happens, and the new listener is not used.
        if (connection == null) {
            PushConnection newConnection = new PushConnection(tokenStore);
            newConnection.connect("pushserver.example", 4998);
            // Assigned only after connect returns; if connect throws, the field stays null and no
            // thread starts.
            connection = newConnection;

            new Thread(() -> {
                try {
                    PushConnection current;
                    // Rereading the shared field each pass lets stop end the loop once the current
                    // read returns or fails.
                    while ((current = connection) != null) {
                        final JsonNode tree = current.readMessage();
                        current.sendConfirmation();
                        Platform.runLater(() -> listener.receivedMessage(tree));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "DesktopPushReceive").start();
        }
    }

    /**
     * Synchronized with startReceiving, so a close and a new start cannot overlap.
     */
    public static synchronized void stop() throws IOException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

}
