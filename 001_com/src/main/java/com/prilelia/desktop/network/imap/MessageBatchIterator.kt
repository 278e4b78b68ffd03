package com.prilelia.desktop.network.imap

/**
 * Iterator over the batches of messages.
 */
class MessageBatchIterator(messages: List<javax.mail.Message>, private val pageSize: Int,
								   private val folder: javax.mail.Folder,
								   private val fetchProfile: javax.mail.FetchProfile) : Iterator<List<FetchedMessage>> {
	private var messages: List<javax.mail.Message> = messages

	/**
	 * The offset (0-based) of the next message to be loaded.
	 */
	private var offset = 0

	override fun hasNext(): Boolean {
		return offset < messages.size
	}

	override fun next(): List<FetchedMessage> {
		// The last batch may be short: 25 messages with page size 10 give 10, 10 and 5.
		val msgs = messages.subList(offset, Math.min(messages.size, offset + pageSize))
		folder.fetch(msgs.toTypedArray(), fetchProfile)
		// Try to get uids
		val uidFolder = folder as? javax.mail.UIDFolder
		// UIDs are null when the folder has no UID support.
		val result = msgs.map({ FetchedMessage(it, uidFolder?.getUID(it)) })
		offset += pageSize
		return result
	}
}
