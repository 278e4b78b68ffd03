/*
 * Function object that passes a weekday string to ExchangeCalendarUtils.weekdayToRRule.
 */
package com.prilelia.common.exchange

object ExchangeNameMapper : (String) -> CharSequence {
    override fun invoke(t: String): CharSequence {
        return ExchangeCalendarUtils.weekdayToRRule(t)
    }
}
