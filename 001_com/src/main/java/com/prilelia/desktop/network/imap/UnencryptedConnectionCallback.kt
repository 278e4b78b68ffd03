/*
 * Shows a warning once getStore has fallen back to plain, unencrypted IMAP.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.desktop.foundation.DialogUtils

/**
 * Warns that the connection is unencrypted.
 */
internal class UnencryptedConnectionCallback : ConnectionCallback {
	override fun onConnectionSuccess() {
		DialogUtils.showMessage("Connection successful but it will be an unencrypted connection!")
	}

}
