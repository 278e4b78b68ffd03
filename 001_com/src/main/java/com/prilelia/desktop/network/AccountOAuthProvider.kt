/*
 * Adapts an Account to AuthProvider: the header joins the token type and access token with a
 * space.
 */
package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.desktop.model.db.Account

class AccountOAuthProvider(private val account: Account) : AuthProvider {
    override fun getAuthorizationHeader(): String {
        return "${account.oauth2tokentype} ${account.getOauth2accesstoken(UiUtils<Any>())}"
    }

    override fun authenticate(contentResolver: UiUtils<*>, callJavaSetAuthRequestProperty: Boolean) {
        // The flag passed in is not forwarded; false is always used.
        account.authenticateOAuth2(contentResolver, false)
    }
}
