package com.prilelia.desktop.view.mails

class EmailView {

    enum class DisplayMode(private val showRelatedEmails: Boolean, private val showEmailHeaders: Boolean) {
        DEFAULT(true, true),
        ONLY_EMAIL(false, true);

        fun isShowRelatedEmails(): Boolean {
            return showRelatedEmails
        }

        fun isShowEmailHeaders(): Boolean {
            return showEmailHeaders
        }
    }

}
