/*
 * Maps URL schemes to this package's handlers: http, https, emailattachment, and one further
 * scheme served by HashResourceHandler. It returns null for any other scheme, which makes
 * java.net.URL fall back to the JDK's default handler for that scheme.
 */
package com.prilelia.desktop.foundation;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

final class HttpUrlStreamHandlerFactory implements URLStreamHandlerFactory {

    @Override
    public final URLStreamHandler createURLStreamHandler(String protocol) {
        if ("http".equals(protocol)) {
            return new HttpStreamHandler(this);
        } else if ("https".equals(protocol)) {
            return new HttpsStreamHandler(this);
        } else if ("emailattachment".equals(protocol)) {
            return new EmailAttachmentStreamHandler(this);
        } else if ("evernote".equals(protocol)) {
            return new HashResourceHandler(this);
        } else {
            return null;
        }
    }
}
