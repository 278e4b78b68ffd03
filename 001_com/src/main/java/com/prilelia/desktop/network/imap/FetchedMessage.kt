package com.prilelia.desktop.network.imap

import javax.mail.Message

/**
 * A fetched message and its UID.
 */
class FetchedMessage(val message: Message, val uid: Long?)
