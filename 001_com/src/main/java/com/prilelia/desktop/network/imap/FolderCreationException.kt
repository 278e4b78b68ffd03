package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailAccount

/**
 * Thrown when a folder cannot be created on an account.
 */
class FolderCreationException(private val labelName: String,
									  private val mailAccount: MailAccount) : Exception("Cannot create folder $labelName in account ${mailAccount.name}")
