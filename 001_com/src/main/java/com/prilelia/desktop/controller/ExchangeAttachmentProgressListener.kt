/*
 * Relays byte counts reported through ResultCallback to the download controller's size label; each
 * count is formatted by ContactTextUtils.formatFileSize and applied inside
 * DialogUtils.runOnFxThread, because JavaFX controls must only be changed on the FX thread.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ResultCallback
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils

class ExchangeAttachmentProgressListener(private val controller: ExchangeAttachmentDownloadController) : ResultCallback {
    override fun onResult(bytesDownloaded: Int) {
        DialogUtils.runOnFxThread(Runnable{
            updateSizeLabel(controller, bytesDownloaded)
        })
    }

    companion object {

        private fun updateSizeLabel(controller: ExchangeAttachmentDownloadController, bytesDownloaded: Int) {
            controller.labelSize.text = ContactTextUtils.formatFileSize(bytesDownloaded.toLong())
        }
    }
}
