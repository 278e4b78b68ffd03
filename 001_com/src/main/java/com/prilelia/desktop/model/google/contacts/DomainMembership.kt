package com.prilelia.desktop.model.google.contacts

/** Membership of a Google contact in the G Suite domain. */
class DomainMembership {
    var inViewerDomain: Boolean? = null
}
