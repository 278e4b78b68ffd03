/*
 * Wraps Gmail REST API v1 calls for the signed-in user, each sent through OkHttpHelper with a
 * bearer access token and each JSON response parsed into a model class. Single resources such as
 * labels, messages, raw messages, drafts, threads and send-as settings take one GET each. Paged
 * lists are gathered either by fetchAllPages, whose callers supply functions to read the next page
 * token, merge pages and count results, or by listHistory for history records. modifyLabels maps
 * local labels to Gmail label IDs by name before posting, and deleteMessage treats a message Gmail
 * no longer has as already deleted.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.json.GMailHistory
import com.prilelia.desktop.model.json.GMailLabels
import com.prilelia.desktop.model.json.GMailSendAs
import com.prilelia.desktop.model.json.GMailThreads
import com.prilelia.desktop.model.json.GMailUserMessage
import com.prilelia.desktop.model.json.GMailUserMessages
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.MediaType
import org.apache.http.client.utils.URIBuilder
import java.io.IOException
import java.math.BigInteger

/**
 * GMail-API-Aufrufe gekapselt.
 */
object GMailApi {

    /**
     * Returns all labels of the account in one request; modifyLabels calls it on every use to map
     * names to IDs.
     */
    @JvmStatic
    fun fetchLabels(accessToken: String): GMailLabels {
        val body = OkHttpHelper.getBody(
            "https://www.googleapis.com/gmail/v1/users/me/labels",
            "Bearer $accessToken"
        )
        return OkHttpHelper.parseJson(body, GMailLabels::class.java)
    }

    /**
     * Markierungen einer E-Mail auf GMail verändern.
     */
    fun modifyLabels(
        messageId: String,
        accessToken: String,
        addLabelIDs: List<MailLabel>,
        removeLabelIDs: List<MailLabel>
    ) {
        // Labels are matched by name, not by a stored ID, so a local label whose name Gmail does
        // not know is dropped from the request. If two Gmail labels share a name, associateBy
        // keeps the last one. Example: adding [Work, Foo] when only Work exists sends just Work's
        // ID.
        val labels = fetchLabels(accessToken).labels
        val labelMap = labels?.associateBy { label -> label.name } ?: emptyMap()
        val addIds = addLabelIDs.mapNotNull { labelMap[it.name]?.id }
        val removeIds = removeLabelIDs.mapNotNull { labelMap[it.name]?.id }
        sendModifyRequest(messageId, accessToken, addIds, removeIds)
    }

    private fun sendModifyRequest(
        messageId: String,
        accessToken: String,
        addLabelIDs: List<String>,
        removeLabelIDs: List<String>
    ) {
        // Builds a body such as {"addLabelIds":["Label_1"],"removeLabelIds":["INBOX"]}. An empty
        // list leaves its key out instead of sending an empty array, so with both lists empty the
        // body is {}.
        val jsonFactory = ObjectMapper()

        // Die Tags hinzufügen
        val requestObject = jsonFactory.createObjectNode()

        val addLabelIds = jsonFactory.createArrayNode()
        for (id in addLabelIDs) {
            addLabelIds.add(id)
        }

        if (addLabelIDs.size > 0) {
            requestObject.set<JsonNode>("addLabelIds", addLabelIds)
        }


        val removeLabelIds = jsonFactory.createArrayNode()
        for (id in removeLabelIDs) {
            removeLabelIds.add(id)
        }

        if (removeLabelIDs.size > 0) {
            requestObject.set<JsonNode>("removeLabelIds", removeLabelIds)
        }

        val requestString = requestObject.toString()
        OkHttpHelper.postBytes(
            "https://www.googleapis.com/gmail/v1/users/me/messages/$messageId/modify",
            "Bearer $accessToken",
            requestString.toByteArray(),
            MediaType.parse("application/json")
        )
    }

    /**
     * Searches by the Message-ID header using the rfc822msgid query operator. With maxResults=1
     * and limit 1, fetchAllPages stops after the first page, so at most one match comes back. If
     * the parsed messages list is null, the second !! throws NullPointerException.
     */
    fun findMessagesByMessageId(accessToken: String, messageId: String): List<GMailUserMessage> {
        val uri = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/messages")
        uri.addParameter("maxResults", "1")
        uri.addParameter("q", "rfc822msgid:$messageId")

        val limit = 1
        return fetchAllPages(accessToken, uri, limit, GMailUserMessages::class.java,
                NextPageTokenExtractor, MailThreadsMerger, { it.messages?.size ?: 0 })!!.messages!!
    }

    /**
     * Fetches pages until the token function yields null or the count of the merged result reaches
     * limit; each later page is folded into the first through merger. Example: limit 100 with 60
     * results per page stops after page two at 120, so the result can exceed limit. The caller's
     * URIBuilder is changed in place and keeps the last pageToken afterwards.
     */
    fun <T> fetchAllPages(accessToken: String, uri: URIBuilder, limit: Int, type: Class<T>,
           nextPageToken: (T) -> String?, merger: (T, T) -> T, count: (T) -> Int): T {
        var result: T? = null
        var pageToken: String? = null

        do {
            pageToken?.let { uri.setParameter("pageToken", it) }
            val body = OkHttpHelper.getBody(uri.build().toString(), "Bearer $accessToken")
            val page = OkHttpHelper.parseJson(body, type)

            result = result?.let { merger.invoke(it, page) } ?: page

            pageToken = nextPageToken.invoke(page)
            // Zu wenige Mails gefunden?
            if (pageToken == null || count.invoke(result!!) >= limit) {
                break
            }
        } while (true)

        return result!!
    }

    /**
     * Alle Seiten der History ab [startHistoryId] werden abgerufen und zusammengefasst.
     */
    fun listHistory(accessToken: String, startHistoryId: BigInteger, connectionTimeOut: Int): GMailHistory {
        // Requests 500 records per page and appends each page's records. historyId is overwritten
        // on every page, so the value from the last page remains. A missing or blank nextPageToken
        // ends the loop.
        val list = GMailHistory()
        var history = fetchHistoryPage(accessToken, null, 500, startHistoryId)
        list.history += history.history
        list.historyId = history.historyId

        // Append next portion
        while (history.nextPageToken?.isNotBlank() == true) {
            history = fetchHistoryPage(accessToken, history.nextPageToken, 500, startHistoryId)
            list.history += history.history
            list.historyId = history.historyId
        }
        return list
    }

    /**
     * Eine Seite der History wird abgerufen.
     */
    private fun fetchHistoryPage(accessToken: String, nextPageToken: String?, maxResults: Int,
                                 startHistoryId: BigInteger): GMailHistory {
        // startHistoryId is sent on every page together with the page token, so all pages belong
        // to the same history query.
        val url = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/history")
        url.addParameter("maxResults", "" + maxResults)
        url.addParameter("startHistoryId", startHistoryId.toString())
        if (nextPageToken != null) {
            url.addParameter("pageToken", nextPageToken)
        }
        val body = OkHttpHelper.getBody(url.build().toString(), "Bearer $accessToken")
        return OkHttpHelper.parseJson(body, GMailHistory::class.java)
    }

    @JvmStatic
    fun fetchSendAs(accessToken: String): GMailSendAs {
        val url = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/settings/sendAs")
        val body = OkHttpHelper.getBody(url.build().toString(), "Bearer $accessToken")
        return OkHttpHelper.parseJson(body, GMailSendAs::class.java)
    }

    @JvmStatic
    fun fetchThread(
        accessToken: String,
        threadId: String
    ): GMailThreads.GMailThread {
        val body = OkHttpHelper.getBody(
            "https://www.googleapis.com/gmail/v1/users/me/threads/$threadId",
            "Bearer $accessToken"
        )
        return OkHttpHelper.parseJson(body, GMailThreads.GMailThread::class.java)
    }

    @JvmStatic
    fun fetchMessage(accessToken: String, id: String): GMailUserMessage {
        val url = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/messages/$id")
        val body = OkHttpHelper.getBody(url.build().toString(), "Bearer $accessToken")
        return OkHttpHelper.parseJson(body, GMailUserMessage::class.java)
    }

    @JvmStatic
    fun fetchRawMessage(accessToken: String, id: String): GMailUserMessage {
        // format=raw makes Gmail return the whole message as a base64url-encoded RFC 2822 string
        // in the raw field, instead of parsed parts.
        val url = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/messages/$id?format=raw")
        val body = OkHttpHelper.getBody(url.build().toString(), "Bearer $accessToken")
        return OkHttpHelper.parseJson(body, GMailUserMessage::class.java)
    }

    @JvmStatic
    fun fetchDraft(accessToken: String, id: String): GMailUserMessage {
        val url = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/drafts/$id")
        val body = OkHttpHelper.getBody(url.build().toString(), "Bearer $accessToken")
        return OkHttpHelper.parseJson(body, GMailUserMessage::class.java)
    }

    @JvmStatic
    fun deleteMessage(message: MailMessage, accessToken: String) {
        // A message without a mailId has never been stored on Gmail under an ID, so the method
        // returns without sending any request.
        val mailId = message.mailId ?: return
        val request = OkHttpHelper.buildRequest(
            "https://www.googleapis.com/gmail/v1/users/me/messages/$mailId",
            "Bearer $accessToken"
        ).delete().build()

        // A 404 counts as success, so deleting a message already gone from Gmail does not fail.
        // Any other non-2xx status throws an IOException that carries no message.
        val response = OkHttpHelper.getClient().newCall(request).execute()
        if (!response.isSuccessful) {
            if (response.code() == 404) {
                return
            }
            throw IOException()
        }
    }
}
