// Stands in for Google sign-in: the authorize page of accounts.google.com (no login: it sends the browser straight
// back to redirect_uri with a fresh code), the token endpoint of oauth2.googleapis.com (code or refresh token for an
// access token), the userinfo of openidconnect.googleapis.com, and the internet check (HEAD www.google.com).
// The other Google stand-ins accept only the access tokens given out here (401 otherwise).
package com.prilelia.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class GoogleOAuthStub(
    /** The address of the one user of the stand-ins (when the sign-in gives no login_hint). */
    val email: String = "prilelia.user@gmail.com",
) : Stub {
    override val routes = listOf("accounts.google.com/o/oauth2/auth", "oauth2.googleapis.com/token",
        "openidconnect.googleapis.com/v1/userinfo", "www.google.com/")

    private val codes = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()

    override fun handle(call: Call) {
        when (call.path.removePrefix("/common/oauth2/v2.0")) {
            "/o/oauth2/auth", "/authorize" -> {
                val code = UUID.randomUUID().toString()
                codes[code] = call.query["login_hint"] ?: email
                val redirect = call.query["redirect_uri"] ?: return call.respond(400)
                call.redirect(redirect + (if ('?' in redirect) "&" else "?") + "code=" + code)
            }
            "/token" -> {
                val user = when (call.form["grant_type"]) {
                    "authorization_code" -> codes.remove(call.form["code"])
                    "refresh_token" -> refreshTokens[call.form["refresh_token"]]
                    else -> null
                } ?: return call.json(mapOf("error" to "invalid_grant"), 400)
                val refreshToken = call.form["refresh_token"] ?: newRefreshToken(user)
                call.json(mapOf("access_token" to newAccessToken(user), "token_type" to "Bearer", "expires_in" to 3600,
                    "refresh_token" to refreshToken))
            }
            "/v1/userinfo" -> user(call)?.let { call.json(mapOf("email" to it)) }
            "/" -> call.respond(200)
            else -> call.respond(404)
        }
    }

    /** A new refresh token of the user. */
    fun newRefreshToken(user: String = email): String = UUID.randomUUID().toString().also { refreshTokens[it] = user }

    /** A new access token of the user. */
    fun newAccessToken(user: String = email): String = UUID.randomUUID().toString().also { accessTokens[it] = user }

    /** The user of an access token given out here, or null. */
    fun userOf(accessToken: String): String? = accessTokens[accessToken]

    /** The user of the call's access token (Authorization "<type> <token>"), or null after answering 401. */
    fun user(call: Call): String? {
        val user = call.header("Authorization")?.substringAfter(' ')?.let { userOf(it) }
        if (user == null) call.json(mapOf("error" to mapOf("code" to 401, "message" to "Invalid Credentials")), 401)
        return user
    }
}
