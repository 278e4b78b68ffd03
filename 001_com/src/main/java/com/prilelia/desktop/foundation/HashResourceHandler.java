/*
 * Resolves URLs through the https handler type to resource bodies held in memory. It reads the
 * hash query parameter, looks it up in the weak-reference map DialogUtils.resourcesByHash, and
 * wraps the resource's data bytes in a ResourceUrlConnection. Every other outcome ends in an
 * IOException.
 */
package com.prilelia.desktop.foundation;

import com.evernote.edam.type.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

import sun.net.www.protocol.https.Handler;

final class HashResourceHandler extends Handler {
    private HttpUrlStreamHandlerFactory owner;

    HashResourceHandler(HttpUrlStreamHandlerFactory owner) {
        super();
        this.owner = owner;
    }

    // Serves cached resources addressed by the "hash" query parameter
    @Override
    protected final URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        String hash = null;
        try {
            // If the parameter repeats, the last one wins: for ?hash=a&hash=b the lookup uses b.
            for (NameValuePair qp : new URIBuilder(url.toURI()).getQueryParams()) {
                if (qp.getName().equals("hash")) {
                    hash = qp.getValue();
                }
            }
        } catch (URISyntaxException e) {
            // A malformed URI is only printed, so it falls through to the IOException below.
            e.printStackTrace();
        }

        if (hash != null) {
            WeakReference<Resource> ref = DialogUtils.resourcesByHash.get(hash);
            Resource r = ref != null ? ref.get() : null;
            if (r != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(r.getData().getBody());
                return new ResourceUrlConnection(this, url, input);
            } else {
                // The resource has been garbage-collected, so its stale map entry is dropped
                // before failing.
                DialogUtils.resourcesByHash.remove(hash);
            }
        }

        throw new IOException();
    }
}
