/*
 * Reacts to a change of the sender address by swapping the signature in the composer's HTML. The
 * editor's pendingHtml holds the signature last inserted. That record is used to see whether the
 * signature block in the document is still unedited, and it is updated on every swap. The changed
 * document is then reloaded into the editor.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.mail.MailManager
import org.apache.commons.lang.StringUtils
import org.jsoup.nodes.Element

/**
 * update the signature when the sender address changes to another account
 */
class SignatureUpdater(
		private val composer: MailComposerView) : Function3<Any?, MailSenderAddress?, MailSenderAddress?, Unit> {

	override fun invoke(p1: Any?, oldValue: MailSenderAddress?, newValue: MailSenderAddress?) {
		if (newValue != null) {
			// Runs only when the new sender belongs to a different account than the old one, or
			// there was no old one, and the combo box is not being changed by the composer itself.
			if (!composer.ignoreComboBoxFromChanges && !(oldValue != null && oldValue.fkMailAccount == newValue.fkMailAccount)) {
				val htmlMailEditor = composer.htmlMailEditor
				val account = MailManager.getMailStorage().accountStore.getByPk(newValue!!.fkMailAccount)
				val signature = account?.signature
				// Nothing happens when there was no earlier signature and the new account has none
				// either.
				if (StringUtils.isNotBlank(htmlMailEditor.pendingHtml ?: "") || StringUtils.isNotBlank(signature)) {
					val signatureHtml = signature ?: ""
					val doc = AppUtils.parseHtml(htmlMailEditor.htmlEditor.htmlText)
					val signatureElement = doc.getElementById("calengoosignature")
					val updateSignatureElement = org.jsoup.nodes.Element("div")
					updateSignatureElement.attr("id", "calengoosignature")
					updateSignatureElement.append(signatureHtml)
					if (signatureElement != null) {
						// The block is replaced only if it still equals the earlier signature. A
						// signature the user has edited is left alone.
						if (signatureElement.html() == AppUtils.parseHtml(htmlMailEditor.pendingHtml ?: "").body().html()) {
							signatureElement.replaceWith(updateSignatureElement)
						}
					} else if (signatureHtml.isNotBlank()) {
						doc.body().append("<p><br></p><p><br></p><div id=\"calengoosignature\">" + signatureHtml + "</div>")
					}
					// Records the signature just used, for the comparison at the next account
					// change.
					htmlMailEditor.pendingHtml = signatureHtml

					htmlMailEditor.loadHtml(doc.html(), null)
				}
			}
		}
	}

}
