/*
 * Holds a collection url plus a private, nullable display name and ctag.
 */
package com.prilelia.desktop.network.contacts

class DavCollectionInfo(
    val url: String,
    private val displayname: String?,
    private val ctag: String?,
)
