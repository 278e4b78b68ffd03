/*
 * Maps an EWS DayOfTheWeek to the code returned by ExchangeCalendarUtils.dayOfWeekCode, as a
 * function value.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek

object DayOfWeekNameMapper : (DayOfTheWeek) -> CharSequence {
    override fun invoke(week: DayOfTheWeek): CharSequence {
        return ExchangeCalendarUtils.dayOfWeekCode(week)
    }
}
