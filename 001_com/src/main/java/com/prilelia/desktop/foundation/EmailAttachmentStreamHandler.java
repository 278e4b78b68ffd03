/*
 * URL handler for the emailattachment scheme. It opens no network connection; it gets the
 * attachment stream from DialogUtils and wraps it in a StreamUrlConnection for the requested URL.
 */
package com.prilelia.desktop.foundation;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.https.Handler;

final class EmailAttachmentStreamHandler extends Handler {

    private HttpUrlStreamHandlerFactory factory;

    EmailAttachmentStreamHandler(HttpUrlStreamHandlerFactory factory) {
        this.factory = factory;
    }

    protected final URLConnection openConnection(URL url, Proxy proxy) {
        InputStream inputSream = DialogUtils.openAttachmentStream(url, true);
        return new StreamUrlConnection(this, url, inputSream);
    }
}
