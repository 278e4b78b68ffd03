/*
 * Reports the outcome of an asynchronous socket connect to a ConnectionErrorListener on the JavaFX
 * application thread: failure passes the exception, success passes null.
 */
package com.prilelia.push;

import java.nio.channels.CompletionHandler;

import javafx.application.Platform;

final class ConnectCallback implements CompletionHandler {

    private ConnectionErrorListener listener;

    ConnectCallback(ConnectionErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public final void failed(Throwable exc, Object attachment) {
        Platform.runLater(() -> listener.onError(exc));
    }

    @Override
    public final void completed(Object result, Object attachment) {
        Platform.runLater(() -> listener.onError(null));
    }
}
