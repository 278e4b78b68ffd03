/*
 * Holds an optional list of Gmail labels, each with an id, a name, visibility strings, a type and
 * counts of messages and threads.
 */
package com.prilelia.desktop.model.json

class GMailLabels {
    var labels: List<GMailLabel>? = null

    class GMailLabel {
        var id: String? = null
        var name: String? = null
        var messageListVisibility: String? = null
        var labelListVisibility: String? = null
        var type: String? = null
        /**
         * The counts are nullable, so a missing field stays null rather than zero.
         */
        var messagesTotal: Int? = null
        var messagesUnread: Int? = null
        var threadsTotal: Int? = null
        var threadsUnread: Int? = null
    }
}
