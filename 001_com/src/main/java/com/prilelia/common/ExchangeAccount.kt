/*
 * Pairs an account string with its Exchange web services client.
 */
package com.prilelia.common

import microsoft.exchange.webservices.data.core.ExchangeService

open class ExchangeAccount(open val account: String, open val exchangeService: ExchangeService)
