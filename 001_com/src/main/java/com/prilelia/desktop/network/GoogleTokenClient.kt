package com.prilelia.desktop.network

import com.prilelia.desktop.network.GoogleCredentials.KeyVersion
import java.io.IOException

/**
 * Gets Google OAuth2 access tokens, for an authorization code or a refresh token.
 */
object GoogleTokenClient {

    private const val TOKEN_URL = "https://oauth2.googleapis.com/token"

    private fun clientId(keyVersion: KeyVersion) = when (keyVersion) {
        KeyVersion.V0 -> "YOUR_CLIENT_ID_V0.apps.googleusercontent.com"
        KeyVersion.V1 -> "YOUR_CLIENT_ID.apps.googleusercontent.com"
    }

    private fun clientSecret(keyVersion: KeyVersion) = when (keyVersion) {
        KeyVersion.V0 -> "YOUR_CLIENT_SECRET_V0"
        KeyVersion.V1 -> "YOUR_CLIENT_SECRET"
    }

    /**
     * @param code authorization code of the sign-in, or null to refresh
     * @param refreshToken refresh token, used when [code] is null
     * @param redirectUri the redirect URI the code was issued for
     * @return the new token, or null when the server refused
     */
    @JvmStatic
    fun fetchAccessToken(code: String?, refreshToken: String?, redirectUri: String?, keyVersion: KeyVersion): OAuthToken? {
        return try {
            OAuth2Client.requestToken(code, refreshToken, redirectUri, clientId(keyVersion), clientSecret(keyVersion), TOKEN_URL)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
