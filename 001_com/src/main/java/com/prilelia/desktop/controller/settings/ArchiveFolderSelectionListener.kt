package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel

/**
 * Remembers the archive folder chosen for the account as "pk;label" (read back by AppUtils.findMailLabel).
 */
internal class ArchiveFolderSelectionListener(private val mailAccount: MailAccount) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(observable: Any?, oldValue: Any?, newValue: Any?) {
        val label = newValue as MailLabel? ?: return
        mailAccount.archiveFolderPkAndLabel = "${label.pk};${label.label}"
    }
}
