/*
 * Holds a label, its account and the listener used when that label's folder is synced again.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel

class LabelWatcher(internal val mailLabel: MailLabel, internal val mailAccount: MailAccount, internal val watcherInterface: FolderChangeListener)
