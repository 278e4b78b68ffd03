/*
 * Receives a connect outcome; ConnectCallback passes null on success.
 */
package com.prilelia.push;

public interface ConnectionErrorListener {
    void onError(Throwable exc);
}
