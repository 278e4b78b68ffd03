/*
 * Maps one message from the message reply onto a MailMessage tied to a MailAccount. Payload is a
 * tree of MIME parts, each with headers, a URL-safe Base64 body and optional child parts.
 * asMailMessage copies ids and dates, passes every top-level header to parseHeader, then fills
 * plain and html bodies in three passes: the top payload, a recursive walk through searchBody, and
 * a pass over top-level parts that also opens multipart/alternative. asRawMessage decodes raw
 * instead of walking the tree.
 */
package com.prilelia.desktop.model.json

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailMessage
import org.apache.commons.lang.StringUtils
import java.math.BigInteger
import java.util.Base64
import java.util.Date

/**
 * Structure within the user.messages.list reply
 */
class GMailUserMessage {
    var id: String? = null
    var threadId: String? = null
    var labelIds: List<String>? = null
    var snippet: String? = null
    var historyId: BigInteger? = null
    /**
     * Read as epoch milliseconds by asMailMessage through Date(Long).
     */
    var internalDate: Long? = null
    var payload: Payload? = null
    var sizeEstimate: Int? = null
    /**
     * URL-safe Base64 of the whole message; only asRawMessage reads it.
     */
    var raw: String? = null

    class Payload {
        var partId: String? = null
        var mimeType: String? = null
        var filename: String? = null
        var headers: List<NameValue>? = null
        var body: Attachment? = null
        /**
         * Child parts; searchBody descends into any part that is not text/plain or text/html.
         */
        var parts: List<Payload>? = null

        class NameValue {
            var name: String? = null
            var value: String? = null
        }

        /**
         * Body Data
         */
        class Attachment {
            var attachmentId: String? = null
            var size: Int? = null
            var data: String? = null

            /**
             * Returns the plain String message, assuming that this part is the message body
             */
            fun getMessage(): String? {
                // Null data gives null; text outside the URL-safe Base64 alphabet makes decode
                // throw IllegalArgumentException. Bytes become text in the platform default
                // charset.
                return data?.let { String(Base64.getUrlDecoder().decode(it)) }
            }
        }

    }

    fun asRawMessage(): String {
        // raw must be set, since decode(null) throws NullPointerException.
        return String(Base64.getUrlDecoder().decode(raw))
    }

    fun asMailMessage(mailAccount: MailAccount): MailMessage {
        val result = MailMessage()
        result.threadId = threadId
        result.historyId = historyId
        result.mailId = id
        // internalDate must be set; the !! throws NullPointerException when it is null.
        result.internalDate = Date(internalDate!!)
        result.snippet = snippet
        result.fkMailAccount = mailAccount.pk

        // Only top-level headers are parsed; headers on nested parts are not read.
        if (null != payload && null != payload!!.headers) {
            for (nameValue in payload!!.headers!!) {
                result.parseHeader(nameValue.name, nameValue.value)
            }
        }
        // have plain/html body at the top?
        if (StringUtils.equals(payload?.mimeType, "text/plain")) {
            result.setBodyPlain(payload?.body?.getMessage())
        }
        else if (StringUtils.equals(payload?.mimeType, "text/html")) {
            result.setBodyHtml(payload?.body?.getMessage())
        }
        // search deep for text/plain or text/html body
        searchBody(payload?.parts, result)

        if (null != payload && null != payload!!.parts) {
            // search top level parts for text/plain or text/html body
            for (part in payload!!.parts!!) {
                if (StringUtils.equals(part.mimeType, "text/plain")) {
                    result.setBodyPlain(part.body?.getMessage())
                }
                else if (StringUtils.equals(part.mimeType, "text/html")) {
                    result.setBodyHtml(part.body?.getMessage())
                }
                else if(StringUtils.equals(part.mimeType, "multipart/alternative")) {
                    // special: text and html body all in one top level part
                    if (null != part.parts) {
                        for (alternative in part.parts!!) {
                            if (StringUtils.equals(alternative.mimeType, "text/plain")) {
                                result.setBodyPlain(alternative.body?.getMessage())
                            } else if (StringUtils.equals(alternative.mimeType, "text/html")) {
                                result.setBodyHtml(alternative.body?.getMessage())
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    private fun searchBody(parts: List<Payload>?, result: MailMessage) {
        if (null != parts) {
            for (part in parts) {
                if (StringUtils.equals(part.mimeType, "text/plain")) {
                    result.setBodyPlain(part.body?.getMessage())
                } else if (StringUtils.equals(part.mimeType, "text/html")) {
                    result.setBodyHtml(part.body?.getMessage())
                } else {
                    // Recursion depth follows part nesting; children of a text part are never
                    // visited.
                    searchBody(part.parts, result)
                }
            }
        }
    }

}
