package com.prilelia.desktop.model.google.contacts

/** Membership of a Google contact in a contact group. */
class ContactGroupMembership {
    var contactGroupId: String? = null
    var contactGroupResourceName: String? = null
}
