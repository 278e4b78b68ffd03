/*
 * Adds one DayHeaderDate to the header HBox and keeps a reference to it on the EmbeddedDayView so
 * other code can reach it.
 */
package com.prilelia.desktop.view.day

import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import tornadofx.plusAssign

internal class EmbeddedDayViewHeaderBuilder(
    private val view: EmbeddedDayView,
) : (HBox) -> Unit {

    override fun invoke(box: HBox) {
        // Date header, grows to fill the row.
        DayHeaderDate().also {
            view.dayHeaderDate = it
            HBox.setHgrow(it, Priority.ALWAYS)
            box += it
        }
    }
}
