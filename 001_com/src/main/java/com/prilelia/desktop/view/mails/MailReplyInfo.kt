/*
 * Carries a reply's source message identifiers and original message; the three draft identifiers
 * default to null.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage

class MailReplyInfo(
	val messageId: String?,
	val mailInReplyTo: String?,
	val mailId: String?,
	val threadId: String?,
	val fkMailAccount: Int?,
	val _origMessage: MailMessage?,
	val draftMessageId: String? = null,
	val draftMailId: String? = null,
	val draftThreadId: String? = null
)
