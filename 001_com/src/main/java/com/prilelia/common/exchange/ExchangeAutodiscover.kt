/*
 * Points an ExchangeService at its EWS endpoint, using a fixed outlook.com URL for outlook.com
 * addresses and library autodiscovery for any other address.
 */
package com.prilelia.common.exchange

import java.net.URI
import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl
import microsoft.exchange.webservices.data.core.ExchangeService

object ExchangeAutodiscover {
    fun autodiscover(
            service: ExchangeService,
            address: String?,
            validateRedirectionUrlCallback: IAutodiscoverRedirectionUrl) {
        // The suffix check ignores case; a null address goes to autodiscovery.
        if (address != null && address.toLowerCase().endsWith("@outlook.com")) {
            // outlook.com addresses use a fixed EWS endpoint instead of autodiscovery.
            service.url = URI("https://outlook.com/EWS/Exchange.asmx")
            // The validation callback still sees the fixed URL, but its result is ignored.
            validateRedirectionUrlCallback.autodiscoverRedirectionUrlValidationCallback(service.url.toString())
        } else {
            service.autodiscoverUrl(address, validateRedirectionUrlCallback)
        }
    }
}
