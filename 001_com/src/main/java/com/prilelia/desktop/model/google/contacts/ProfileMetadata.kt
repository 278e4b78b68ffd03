package com.prilelia.desktop.model.google.contacts

/** Profile metadata of a contact source. */
class ProfileMetadata {
    var objectType: String? = null
    /**
     * Null when absent; an empty list is a different value.
     */
    var userTypes: List<String>? = null
}
