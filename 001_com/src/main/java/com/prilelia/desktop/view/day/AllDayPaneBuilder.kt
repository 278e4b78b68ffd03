/*
 * Fills the all-day AnchorPane and stores the pane, its scroll pane and the inner vbox on the
 * EmbeddedDayView as each node is created, so other code can reach them.
 */
package com.prilelia.desktop.view.day

import javafx.scene.layout.AnchorPane
import tornadofx.AnchorPaneConstraint
import tornadofx.scrollpane
import tornadofx.vbox

internal class AllDayPaneBuilder(
    private val view: EmbeddedDayView,
) : (AnchorPane) -> Unit {

    override fun invoke(pane: AnchorPane) {
        view.anchorPaneAllday = pane
        pane.minHeight = 10.0
        pane.style = "-fx-padding: 0px;"
        pane.styleClass += "day-view-allday"
        pane.scrollpane(fitToWidth = false, fitToHeight = false) {
            view.scrollPaneAllday = this
            isFitToWidth = true
            // Zero anchors on all four sides stretch the scroll pane to fill the whole all-day
            // pane.
            AnchorPaneConstraint().apply {
                bottomAnchor = 0
                topAnchor = 0
                leftAnchor = 0
                rightAnchor = 0
            }.applyToNode(this)
            vbox {
                view.listViewAllday = this
            }
        }
    }
}
