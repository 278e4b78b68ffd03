/*
 * Maps the JSON reply that lists send-as identities; sendAs starts empty, so a reply without the
 * list gives no entries.
 */
package com.prilelia.desktop.model.json

import org.codehaus.jackson.annotate.JsonProperty

/**
 * Structure for the users.settings.sendAs.list reply
 */
class GMailSendAs {
    var sendAs: List<SendAs> = emptyList()

    class SendAs {
        var sendAsEmail: String? = null
        var displayName: String? = null
        var replyToAddress: String? = null
        var signature: String? = null
        // Kotlin names this setter setDefault, which Jackson would bind to "default"; the
        // annotation binds "isDefault" instead, as it does for isPrimary.
        @set:JsonProperty("isDefault")
        var isDefault: Boolean? = null
        @set:JsonProperty("isPrimary")
        var isPrimary: Boolean? = null
        var treatAsAlias: Boolean? = null
        var smtpMsa: SmtpMsa? = null
        var verificationStatus: String? = null
    }

    class SmtpMsa {
        var host: String? = null
        var port: Int? = null
        var username: String? = null
        var password: String? = null
        var securityMode: String? = null
    }
}
