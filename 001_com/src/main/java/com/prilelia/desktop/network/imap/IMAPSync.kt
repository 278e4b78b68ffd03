package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailAttachment

class IMAPSync {
	class ParsedEmail {
		var body = ""
		var attachments: List<MailAttachment> = ArrayList<MailAttachment>()
		var contentType: ContentType? = null

		constructor() {

		}

		constructor(body: String) {
			this.body = body
		}

		constructor(body: String, attachments: List<MailAttachment>, contentType: ContentType?) : this(body) {
			this.attachments = attachments
			this.contentType = contentType
		}

	}

}
