/*
 * Builds the timed part of the day view inside a VBox. The top is a fixed column-header anchor
 * pane. Below it is a scroll pane that grows vertically and holds an anchor pane, where a
 * DayViewTimedBackground sits under a DayViewLayout. Each node is stored on the EmbeddedDayView
 * when it is created.
 */
package com.prilelia.desktop.view.day

import javafx.scene.control.ScrollPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import tornadofx.AnchorPaneConstraint
import tornadofx.anchorpane
import tornadofx.plusAssign
import tornadofx.scrollpane
import javafx.scene.layout.HBox

internal class TimedContentBuilder(
    private val view: EmbeddedDayView,
) : (VBox) -> Unit {

    override fun invoke(box: VBox) {
        // This constraint only takes effect when the box's parent is a VBox.
        VBox.setVgrow(box, Priority.ALWAYS)

        box.anchorpane {
            view.anchorPaneFixedColsHeader = this
            styleClass += "fixed-cols-header"
        }

        box.scrollpane(fitToWidth = false, fitToHeight = false) {
            view.scrollPaneTimedEvents = this
            isFitToWidth = true
            // The width is fitted to the viewport, so the horizontal bar is turned off and only
            // vertical scrolling remains.
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            style = "-fx-border-width: 0px; -fx-padding: 0px;"
            VBox.setVgrow(this, Priority.ALWAYS)

            anchorpane {
                HBox.setHgrow(this, Priority.ALWAYS)
                DayViewTimedBackground().also {
                    view.dayViewTimedBackground = it
                    it.styleClass += "calendarview"
                    it.styleClass += "day-view-timed-background"
                    AnchorPaneConstraint().apply {
                        bottomAnchor = 0
                        topAnchor = 0
                        leftAnchor = 0
                        rightAnchor = 0
                    }.applyToNode(it)
                    // The background is added first, so the DayViewLayout added next is drawn on
                    // top of it. Both fill the pane through zero anchors.
                    this += it
                }
                DayViewLayout().also {
                    view.dayViewLayout = it
                    AnchorPaneConstraint().apply {
                        bottomAnchor = 0
                        topAnchor = 0
                        leftAnchor = 0
                        rightAnchor = 0
                    }.applyToNode(it)
                    this += it
                }
            }
        }
    }
}
