/*
 * Fills the controller's mail account with incoming and outgoing server settings taken from a
 * parsed client configuration. As a function object it can be passed wherever a (ClientConfig?) ->
 * Unit callback is expected. invoke walks the email providers in turn and copies host, port and a
 * username built from the stored name parts. Each provider with a matching server overwrites the
 * same fields, so the last match wins.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.xml.ClientConfig

public class ClientConfigApplier(private val controller: IMAPLoginEmailPasswordController, private val firstName: String, private val middleName: String, private val lastName: String) : (ClientConfig?) -> Unit {
    public override fun invoke(clientConfig: ClientConfig?) {
        println()
        // A null config or a null provider list leaves the account untouched.
        clientConfig?.emailProvider?.forEach { emailProvider ->
            //TODO twice the same code
            emailProvider.incomingServer?.let {
                // Takes the first incoming server whose type equals the XML type of the
                // controller's account type; if none matches, the incoming fields stay as they
                // were.
                val xmlIncomingMailServer = it.filter { it.type == controller.mailAccountType.xmlMailAccountType }.firstOrNull()
                if (xmlIncomingMailServer != null) {
                    controller.mailAccount?.let { mailAccount ->
                        mailAccount.username = controller.getUsernameFromTemplate(xmlIncomingMailServer.username, firstName, middleName, lastName)
                        mailAccount.imapHost = xmlIncomingMailServer.hostname
                        // A missing port falls back to the account type's default port.
                        mailAccount.imapPort = xmlIncomingMailServer.port ?: controller.mailAccountType.defaultPort
                    }
                }
            }
            emailProvider.outgoingServer?.let {
                // Only a server typed "smtp" is used for outgoing settings.
                val xmlOutgoingMailServer = it.filter { it.type == "smtp" }.firstOrNull()
                if (xmlOutgoingMailServer != null) {
                    controller.mailAccount?.let { mailAccount ->
                        mailAccount.smtpUsername = controller.getUsernameFromTemplate(xmlOutgoingMailServer.username, firstName, middleName, lastName)
                        mailAccount.smtpHost = xmlOutgoingMailServer.hostname
                        // A missing port becomes 587.
                        mailAccount.smtpPort = xmlOutgoingMailServer.port ?: 587
                    }
                }
            }
        }
    }
}
