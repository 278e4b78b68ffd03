/*
 * Hostname verifier whose verify returns true for every hostname and session;
 * OkHttpHelper.createTrustAllClient installs it on its client builder.
 */
package com.prilelia.common.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(final String hostname,
                                final SSLSession session) {
        return true;
    }
}
