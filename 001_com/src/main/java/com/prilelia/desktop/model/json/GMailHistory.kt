/*
 * Holds one page of Gmail history: History records, an optional nextPageToken and a historyId.
 * Each record can list messages, added or deleted messages and label changes, and each of these
 * wraps a GMailUserMessage.
 */
package com.prilelia.desktop.model.json

import java.math.BigInteger

class GMailHistory {
    var history: List<History> = ArrayList()
    var nextPageToken: String? = null
    var historyId: BigInteger? = null

    class History {
        var id: String? = null
        var messages: List<GMailUserMessage>? = null
        var messagesAdded: List<Message>? = null
        var messagesDeleted: List<Message>? = null
        var labelsAdded: List<Labels>? = null
        var labelsRemoved: List<Labels>? = null

        /**
         * Pairs a message with the label ids listed against it.
         */
        class Labels {
            var message: GMailUserMessage? = null
            var labelIds: List<String>? = null
        }

        class Message {
            var message: GMailUserMessage? = null
        }
    }
}
