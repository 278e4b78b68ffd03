package com.prilelia.desktop.network.imap

/**
 * An exception raised during the IMAP sync.
 */
open class ImapSyncException(msg: String) : Exception(msg)
