/*
 * Builds a DayView's content in code instead of from FXML. The content is a vbox holding the
 * header row above a vertical split pane, whose top item is the all-day pane and whose bottom item
 * is the timed content; each part is built by a builder that is given this view.
 */
package com.prilelia.desktop.view.day

import com.prilelia.desktop.model.CallbackCounter
import com.prilelia.desktop.view.NonWeightedSplitPane
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.ResourceBundle
import javafx.geometry.Orientation
import javafx.scene.layout.Priority
import tornadofx.addClass
import tornadofx.anchorpane
import tornadofx.anchorpaneConstraints
import tornadofx.hbox
import tornadofx.plusAssign
import tornadofx.vbox
import tornadofx.vgrow

class EmbeddedDayView(bundle: ResourceBundle?, layout: ReorderLayout?, cellFactory: DragStateQuery?, compact: Boolean,
                      programSettings: LayoutContext?,
                      reloadRunningManager: CallbackCounter)
    : DayView(true, bundle, layout, cellFactory, compact, programSettings, reloadRunningManager) {

    override fun loadFXML(resourceBundle: ResourceBundle?) {
        // setAll replaces any children the pane already had.
        children.setAll(vbox {
            prefHeight = 400.0
            addClass("calendarview", "dayview")
            stylesheets.add(DayView::class.java.getResource("/com/prilelia/desktop/controller/main.css").toExternalForm())
            // Anchored to all four edges so it fills an enclosing AnchorPane.
            anchorpaneConstraints {
                leftAnchor = 0
                rightAnchor = 0
                topAnchor = 0
                bottomAnchor = 0
            }
            hbox(op = EmbeddedDayViewHeaderBuilder(this@EmbeddedDayView))
            headerSplitPane = NonWeightedSplitPane()
            headerSplitPane!!.apply {
                orientation = Orientation.VERTICAL
                // With a preferred height of 0 and vgrow ALWAYS, the split pane takes the height
                // left over below the header rather than its content's size.
                prefHeight = 0.0
                style = "-fx-border-width: 0px; -fx-padding: 0px;"
                vgrow = Priority.ALWAYS
                anchorpane(op = AllDayPaneBuilder(this@EmbeddedDayView))
                vbox(op = TimedContentBuilder(this@EmbeddedDayView))
            }
            // The split pane is created directly rather than through a builder, so it has to be
            // added to the vbox here, after the header row.
            this += headerSplitPane!!
        })
    }
}
