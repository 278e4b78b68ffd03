package com.prilelia.desktop.network.contacts

/** A vCard resource of a CardDAV address book: its href, its ETag, and the address book it was listed in. */
data class ContactEtag(val href: String, val etag: String?, val collectionUrl: String? = null)
