package com.prilelia.desktop.model.json

/**
 * Structure for the user.messages.list reply
 */
class GMailUserMessages {
    /**
     * Stays null when the reply holds no messages.
     */
    var messages: List<GMailUserMessage>? = null
    var nextPageToken: String? = null
    var resultSizeEstimate: Int? = null
}
