package com.prilelia.desktop.network.imap;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * Security provider of the SASL mechanism XOAUTH2, with which IMAP and SMTP sign in with an OAuth 2 access token:
 * the token is taken from the session property {@value #OAUTH_TOKEN_PROPERTY}, the user name from the
 * connection's callback handler.
 */
public final class SaslOAuthProvider extends Provider {

    static final String OAUTH_TOKEN_PROPERTY = "mail.imaps.sasl.mechanisms.oauth2.oauthToken";

    private static final String MECHANISM = "XOAUTH2";

    public SaslOAuthProvider() {
        super("PrileLia OAuth2 SASL", "1.0", "SASL mechanism " + MECHANISM);
        put("SaslClientFactory." + MECHANISM, XOAuth2ClientFactory.class.getName());
    }

    public static final class XOAuth2ClientFactory implements SaslClientFactory {

        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
                                           Map<String, ?> props, CallbackHandler callbackHandler) {
            for (String mechanism : mechanisms) {
                if (MECHANISM.equals(mechanism) && props != null && props.get(OAUTH_TOKEN_PROPERTY) != null) {
                    return new XOAuth2Client((String) props.get(OAUTH_TOKEN_PROPERTY), callbackHandler);
                }
            }
            return null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] {MECHANISM};
        }
    }

    /**
     * Sends "user=NAME^Aauth=Bearer TOKEN^A^A" as the initial response; the exchange is complete after it.
     */
    private static final class XOAuth2Client implements SaslClient {
        private final String token;
        private final CallbackHandler callbackHandler;
        private boolean complete;

        XOAuth2Client(String token, CallbackHandler callbackHandler) {
            this.token = token;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public String getMechanismName() {
            return MECHANISM;
        }

        @Override
        public boolean hasInitialResponse() {
            return true;
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            if (complete) {
                // The server sent an error description: answer empty so that it reports the failure.
                return new byte[0];
            }
            NameCallback nameCallback = new NameCallback("Enter name");
            try {
                callbackHandler.handle(new Callback[] {nameCallback});
            } catch (Exception e) {
                throw new SaslException("Cannot get the user name", e);
            }
            complete = true;
            String response = "user=" + nameCallback.getName() + "\u0001auth=Bearer " + token + "\u0001\u0001";
            return response.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) {
            throw new IllegalStateException();
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) {
            throw new IllegalStateException();
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            if (!complete) {
                throw new IllegalStateException();
            }
            return null;
        }

        @Override
        public void dispose() {
        }
    }
}
