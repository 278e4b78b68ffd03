package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.NotFoundException
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.foundation.BadRequestException
import com.prilelia.desktop.model.db.Account
import okhttp3.Request
import okhttp3.RequestBody

/**
 * One request to a Google REST API at the given URL, authorized with the OAuth token of the account
 * (renewed first when [forceAuthentication]).
 */
class RestRequest(account: Account, private val url: String, private val forceAuthentication: Boolean = false) {

    private val auth = AccountOAuthProvider(account)

    /** GETs the URL, the body as text. */
    val bodyText: String
        get() = String(send(Request.Builder().url(url).get()), Charsets.UTF_8)

    /** GETs the URL, the body as bytes. */
    val bodyBytes: ByteArray
        get() = send(Request.Builder().url(url).get())

    /** PATCHes the URL with the JSON, returns the answer. */
    fun putBody(json: String): String =
        String(send(Request.Builder().url(url).patch(RequestBody.create(OkHttpHelper.JSON_MEDIA_TYPE, json))), Charsets.UTF_8)

    /** POSTs the body to the URL, returns the answer. */
    fun postBody(body: RequestBody): String =
        String(send(Request.Builder().url(url).post(body)), Charsets.UTF_8)

    /** DELETEs the URL if its etag matches. */
    fun delete(etag: String) {
        send(Request.Builder().url(url).header("If-Match", etag).delete())
    }

    /**
     * @throws BadRequestException 400; NotFoundException 404; HttpStatusException any other failure
     */
    private fun send(builder: Request.Builder): ByteArray {
        auth.authenticate(UiUtils<Any>(), forceAuthentication)
        val request = builder.header("Authorization", auth.getAuthorizationHeader()).build()
        OkHttpHelper.getClient().newCall(request).execute().use { response ->
            val body = response.body()?.bytes() ?: ByteArray(0)
            when {
                response.code() == 400 -> throw BadRequestException(String(body, Charsets.UTF_8))
                response.code() == 404 -> throw NotFoundException()
                !response.isSuccessful -> throw HttpStatusException("${response.code()} ${String(body, Charsets.UTF_8)}", response.code())
            }
            return body
        }
    }
}
