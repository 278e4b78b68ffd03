/*
 * Tree node value pairing an optional mail label with an optional account.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel

class MailFolderItem constructor(val mailLabel: MailLabel?, val mailAccount: MailAccount?)
