/*
 * Keeps one IMAP folder connection alive on its own thread by sending a NOOP every five minutes
 * and reconnecting after failures. On reconnection the folder field may be replaced with one from
 * IMAPSync. When the loop ends, the task removes its entry from the shared keepAliveThreads under
 * that collection's lock and closes the folder.
 */
package com.prilelia.desktop.network.imap

import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.protocol.IMAPProtocol
import java.io.IOException
import java.util.logging.Logger
import javax.mail.MessagingException

/**
 * Runnable that keeps a folder connection alive by sending a NOOP every five minutes and reconnects it when needed.
 */
internal class FolderIdleTask(
	private val sync: IMAPSync, private var folder: IMAPFolder, private
	val folderName: String,
	private val listenerEntry: FolderListenerEntry) : Runnable {
	override fun run() {
		try {
			while (!Thread.interrupted()) {
				try {
					Thread.sleep(5 * 60L * 1000)
					// doCommand passes the folder's protocol to sendNoop, and the null result is
					// ignored.
					folder.doCommand(::sendNoop)
				} catch (e: InterruptedException) {
					return
				} catch (e: MessagingException) {
					Logger.getGlobal().warning("Unexpected IMAP IDLE exception " +
											   e.localizedMessage)
					reconnectFolder()

				} catch (e: IOException) {
					e.printStackTrace()
					Thread.sleep(60 * 1000L)
					reconnectFolder()
				}

			}
		} finally {
			synchronized(sync.keepAliveThreads) {
				sync.keepAliveThreads.remove(listenerEntry)
			}
			// the stopped watch gives its folder's connection back
			if (folder.isOpen) {
				folder.close(false)
			}
		}
	}

	private fun reconnectFolder() {
		try {
			if (folder.isOpen) {
				return
			}

			// The folder is reopened in place first, and a replacement is requested from sync only
			// if this throws.
			folder.open(javax.mail.Folder.READ_ONLY)
		} catch (meException: MessagingException) {
			while (!Thread.currentThread().isInterrupted) {
				try {
					folder = sync.getOpenFolder(folderName) as IMAPFolder
					return
				} catch (e: MessagingException) {
					Logger.getGlobal().info(e.localizedMessage)
				} catch (e: IOException) {
					e.printStackTrace()
				}
				try {
					Thread.sleep(60 * 1000L)
				} catch (ie: InterruptedException) {
					// Restoring the interrupt flag lets the while check in run see it and end the
					// task.
					Thread.currentThread().interrupt()
					return
				}
			}
		}
	}

	private fun sendNoop(protocol: IMAPProtocol): Nothing? {
		protocol.simpleCommand("NOOP", null)
		return null
	}
}
