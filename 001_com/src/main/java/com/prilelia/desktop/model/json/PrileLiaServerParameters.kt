package com.prilelia.desktop.model.json

/**
 * Answer of the local sync server to a broadcast discovery: protocol version and the URL to sync with.
 */
class PrileLiaServerParameters(
    val version: Int,
    val url: String)
