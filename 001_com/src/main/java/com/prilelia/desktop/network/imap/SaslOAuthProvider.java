package com.prilelia.desktop.network.imap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * Security provider of the SASL mechanism XOAUTH2, with which the mail stores sign in by an OAuth 2 access token.
 * The token is read from the session property "mail.imaps.sasl.mechanisms.oauth2.oauthToken".
 */
public class SaslOAuthProvider extends Provider {

    static final String MECHANISM = "XOAUTH2";
    static final String TOKEN_PROPERTY = "mail.imaps.sasl.mechanisms.oauth2.oauthToken";

    public SaslOAuthProvider() {
        super("PrileLia OAuth2 SASL", "1.0", "SASL mechanism XOAUTH2");
        put("SaslClientFactory." + MECHANISM, ClientFactory.class.getName());
    }

    /**
     * Creates the XOAUTH2 client when it is among the mechanisms asked for.
     */
    public static class ClientFactory implements SaslClientFactory {

        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
                                           Map<String, ?> props, CallbackHandler cbh) {
            for (String mechanism : mechanisms) {
                if (MECHANISM.equals(mechanism)) {
                    return new Client((String) props.get(TOKEN_PROPERTY), cbh);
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
     * Sends "user=NAME^Aauth=Bearer TOKEN^A^A" as the initial response; the user name comes from the callback handler.
     */
    static class Client implements SaslClient {

        private final String token;
        private final CallbackHandler callbackHandler;
        private boolean complete = false;

        Client(String token, CallbackHandler callbackHandler) {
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
                // The server answers a failed sign-in with an error challenge, which gets an empty response.
                return new byte[0];
            }
            NameCallback nameCallback = new NameCallback("user");
            try {
                callbackHandler.handle(new Callback[] {nameCallback});
            } catch (IOException | UnsupportedCallbackException e) {
                throw new SaslException("The user name is not available", e);
            }
            complete = true;
            return ("user=" + nameCallback.getName() + "\u0001auth=Bearer " + token + "\u0001\u0001").getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) {
            throw new IllegalStateException("XOAUTH2 has no security layer");
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) {
            throw new IllegalStateException("XOAUTH2 has no security layer");
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            if (!complete) {
                throw new IllegalStateException("The authentication is not complete");
            }
            return null;
        }

        @Override
        public void dispose() {
        }
    }
}
