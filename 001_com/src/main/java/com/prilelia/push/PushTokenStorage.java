/*
 * Persists the push client ID; PushConnection treats a null load as no ID yet.
 */
package com.prilelia.push;

public interface PushTokenStorage {
     void saveToken(final String token);
     String loadToken();
}
