/*
 * Exposes a connection's credentials and Exchange service, and compares two connections.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.core.ExchangeService

interface ExchangeConnection {

    val userName: String?

    val password: String?

    val exchangeService: ExchangeService

    fun isSameConnection(accountUserData: ExchangeConnection): Boolean

}
