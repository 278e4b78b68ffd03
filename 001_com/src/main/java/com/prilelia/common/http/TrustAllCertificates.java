/*
 * X509TrustManager whose client and server checks never throw, so every certificate chain passes;
 * OkHttpHelper.createTrustAllClient installs it in its SSL context.
 */
package com.prilelia.common.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertificates implements X509TrustManager {
    @Override
    public final void checkClientTrusted(final X509Certificate[] chain,
                                         final String authType) {
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain,
                                         final String authType) {
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array, listing no accepted issuers.
        return new X509Certificate[0];
    }
}
