package com.prilelia.desktop.view.day

import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import tornadofx.plusAssign
import tornadofx.setHgrow

internal class EmbeddedDayViewHeaderBuilder(
    private val view: EmbeddedDayView,
) : (HBox) -> Unit {

    override fun invoke(box: HBox) {
        // Date header, grows to fill the row.
        DayHeaderDate().also {
            view.dayHeaderDate = it
            it.setHgrow(Priority.ALWAYS)
            box += it
        }
    }
}
