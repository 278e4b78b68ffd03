/*
 * Connection around a stream supplied by EmailAttachmentStreamHandler. Connecting does nothing,
 * and reading returns that same stream each time.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class StreamUrlConnection extends URLConnection {
    private InputStream stream;
    private EmailAttachmentStreamHandler source;

    StreamUrlConnection(EmailAttachmentStreamHandler source, URL url, InputStream stream) {
        super(url);
        this.source = source;
        this.stream = stream;
    }

    public final void connect() {
    }

    public final InputStream getInputStream() throws IOException {
        // A null stream becomes an IOException rather than a null return, so code calling
        // URL.openStream gets a failure instead of null.
        if (this.stream != null)
            return this.stream;
        else
            throw new IOException();
    }
}
