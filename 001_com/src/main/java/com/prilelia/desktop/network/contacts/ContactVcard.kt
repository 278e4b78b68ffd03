package com.prilelia.desktop.network.contacts

/** A vCard downloaded from a CardDAV address book: its href, its ETag and the vCard text. */
class ContactVcard(val href: String, val etag: String?, val addressData: String)
