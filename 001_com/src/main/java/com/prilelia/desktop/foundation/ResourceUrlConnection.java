/*
 * Connection around a stream that HashResourceHandler prepared in advance. Connecting does
 * nothing, and each getInputStream call returns that same stream object, so all readers share one
 * read position.
 */
package com.prilelia.desktop.foundation;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class ResourceUrlConnection extends URLConnection {
    private InputStream stream;
    private HashResourceHandler owner;

    ResourceUrlConnection(HashResourceHandler owner, URL url, InputStream stream) {
        super(url);
        this.owner = owner;
        this.stream = stream;
    }

    public final void connect() {
    }

    public final InputStream getInputStream() {
        return this.stream;
    }
}
