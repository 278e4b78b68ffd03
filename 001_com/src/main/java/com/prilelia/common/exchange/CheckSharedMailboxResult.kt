package com.prilelia.common.exchange

/**
 * Result of checking a shared mailbox.
 * @param result Result of the check.
 */
class CheckSharedMailboxResult(
        val result: ExchangeCalendarUtils.CheckSharedMailboxResultType
)
