/*
 * Lets a for loop walk messages page by page. Each iterator fetches fetchProfile for one page at a
 * time.
 */
package com.prilelia.desktop.network.imap

/**
 * Iterable over the batches of messages.
 */
class MessageBatches(private val messages: List<javax.mail.Message>, pageSize: Int,
							 private val folder: javax.mail.Folder,
							 private val fetchProfile: javax.mail.FetchProfile) : Iterable<List<FetchedMessage>> {
	/**
	 * Every iterator gets this page size of ten.
	 */
	private val pageSize = 10

	override fun iterator(): Iterator<List<FetchedMessage>> {
		return MessageBatchIterator(messages, pageSize, folder, fetchProfile)
	}
}
