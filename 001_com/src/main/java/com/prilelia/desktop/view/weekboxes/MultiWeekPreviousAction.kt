/*
 * Moves the multi-week view's shared start date back seven days on each invocation, using its
 * calendar data.
 */
package com.prilelia.desktop.view.weekboxes

internal class MultiWeekPreviousAction(private val multiWeekViewBoxes: MultiWeekViewBoxes) : () -> Unit {
    override fun invoke() {
        multiWeekViewBoxes.startDate.set(multiWeekViewBoxes.calendarData.addDays(-7, multiWeekViewBoxes.startDate.get()))
    }
}
