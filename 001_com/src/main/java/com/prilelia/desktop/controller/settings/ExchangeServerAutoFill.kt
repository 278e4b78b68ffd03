package com.prilelia.desktop.controller.settings

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Guesses the EWS URL from the username when the watched boolean becomes true.
 */
internal class ExchangeServerAutoFill(
    private val exchangeController: SetupExchangeAccountController
) : Function3<Any?, Any?, Any?, Unit> {

    override fun invoke(p1: Any?, p2: Any?, newValue: Any?) {
        // A user-typed server URL is never overwritten, and names without an @ are left alone.
        if (newValue as Boolean) {
            // Autofill the server URL
            if (exchangeController.tfServerURL.text.isBlank()) {
                // Only when the username looks like an email address
                if (exchangeController.tfUsername.text.contains("@")) {
                    // We'll get the domain from the email
                    val domain = exchangeController.tfUsername.text.substringAfter("@")
                    // We first try the mail subdomain
                    var host = "mail.$domain"
                    try {
                        InetAddress.getByName(host)
                    } catch (e: UnknownHostException) {
                        try {
                            // And then the mail2 subdomain
                            host = "mail2.$domain"
                            InetAddress.getByName(host)
                        } catch (e: UnknownHostException) {
                            // All right, take the main domain
                            host = domain
                        }
                    }

                    // Fill in the guessed EWS URL
                    exchangeController.tfServerURL.text = "https://$host/EWS/exchange.asmx"
                }
            }
        }
    }
}
