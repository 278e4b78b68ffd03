package com.prilelia.desktop.network.imap

/**
 * Callback for a successful connection.
 */
interface ConnectionCallback {
	/**
	 * In IMAPSync, called only after a fallback to an unencrypted connection succeeded.
	 */
	fun onConnectionSuccess()
}
