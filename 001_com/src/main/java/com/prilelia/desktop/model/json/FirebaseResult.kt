/*
 * Holds success and failure flags plus optional per-message results, each with a nullable
 * message_id and error.
 */
package com.prilelia.desktop.model.json

class FirebaseResult {
    var success: Boolean = false
    var failure: Boolean = false
    var results: List<Result>? = null

    class Result {
        var message_id: String? = null
        var error: String? = null
    }
}
