/*
 * The label constructor sets onlyInbox true and loadUnreadCount false; the primary constructor
 * leaves syncLabel null.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel

class MailSyncOptions(val onlyInbox: Boolean, val loadUnreadCount: Boolean) {
    constructor(syncLabel: MailLabel) : this(true, false) {
        this.syncLabel = syncLabel
    }

    var syncLabel: MailLabel? = null
}
