/*
 * Advances the multi-week view's shared start date by seven days each time it is invoked.
 */
package com.prilelia.desktop.view.weekboxes

internal class MultiWeekNextAction(private val multiWeekViewBoxes: MultiWeekViewBoxes) : () -> Unit {
    override fun invoke() {
        multiWeekViewBoxes.startDate.set(multiWeekViewBoxes.calendarData.addDays(7, multiWeekViewBoxes.startDate.get()))
    }
}
