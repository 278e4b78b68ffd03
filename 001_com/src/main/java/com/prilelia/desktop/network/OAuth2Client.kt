package com.prilelia.desktop.network

import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.controller.Office365BrowserLoginController
import com.prilelia.desktop.foundation.MailSignInException
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Request

/**
 * Exchanges an authorization code, or a refresh token, for an access token at an OAuth2 token endpoint.
 */
object OAuth2Client {

    /**
     * @param code the authorization code, or null when [refreshToken] is given
     * @param refreshToken the refresh token, or null when [code] is given
     * @return the token; the refresh token of the request is kept when the answer holds none
     */
    @JvmStatic
    @Throws(IOException::class)
    fun requestToken(code: String?, refreshToken: String?, redirectUri: String?, clientId: String,
                     clientSecret: String?, tokenUrl: String): OAuthToken {
        val form = FormBody.Builder().add("client_id", clientId)
        if (clientSecret != null) {
            form.add("client_secret", clientSecret)
        }
        if (code != null) {
            form.add("grant_type", "authorization_code").add("code", code)
            if (redirectUri != null) {
                form.add("redirect_uri", redirectUri)
            }
        } else {
            form.add("grant_type", "refresh_token").add("refresh_token", refreshToken ?: throw IOException("No refresh token"))
        }
        val request = Request.Builder().url(tokenUrl).post(form.build()).build()
        OkHttpHelper.getClient().newCall(request).execute().use { response ->
            val body = response.body()?.string()
            if (!response.isSuccessful || body == null) {
                throw IOException("Token request failed: HTTP " + response.code() + " " + body)
            }
            val token = OkHttpHelper.parseJson(body, OAuthToken::class.java)
            if (token.refreshToken == null) {
                token.refreshToken = refreshToken
            }
            return token
        }
    }

    /**
     * A new access token for the refresh token of an account: from Google for a Google account, else from
     * Microsoft (Office 365).
     *
     * @throws MailSignInException when Google refuses
     */
    @JvmStatic
    @Throws(IOException::class)
    fun refreshAccessToken(google: Boolean, refreshToken: String?, keyVersion: Int): OAuthToken =
        if (google) {
            GoogleTokenClient.fetchAccessToken(null, refreshToken, null, KeyVersion.values()[keyVersion]) ?: throw MailSignInException()
        } else {
            requestToken(null, refreshToken, null, Office365BrowserLoginController.clientId, null,
                    "https://login.microsoftonline.com/common/oauth2/v2.0/token")
        }
}
