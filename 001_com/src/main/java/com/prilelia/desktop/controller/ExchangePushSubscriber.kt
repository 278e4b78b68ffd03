/*
 * Creating an instance registers the given configuration with its Exchange connection in
 * ExchangePushRegistry.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeConnection

class ExchangePushSubscriber(private val exchangeCalendarSyncManager: ExchangeConnection, private val pushExchangeConfiguration: ExchangePushConfiguration) {
	init {
		ExchangePushRegistry.register(pushExchangeConfiguration, exchangeCalendarSyncManager)
	}
	companion object
}
