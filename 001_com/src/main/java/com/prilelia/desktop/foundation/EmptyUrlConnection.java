/*
 * URLConnection whose connect step does nothing and which supplies no stream of its own.
 */
package com.prilelia.desktop.foundation;

import java.net.URL;
import java.net.URLConnection;

final class EmptyUrlConnection extends URLConnection {
    EmptyUrlConnection(URL url) {
        super(url);
    }

    public final void connect() {
    }
}
