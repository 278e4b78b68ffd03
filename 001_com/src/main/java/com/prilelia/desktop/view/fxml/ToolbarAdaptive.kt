package com.prilelia.desktop.view.fxml

import javafx.application.Platform
import javafx.scene.control.ToolBar

/**
 * A toolbar that switches its adaptive items to narrow mode one at a time when it
 * is too narrow for them, and back to normal mode when there is room again.
 */
class ToolbarAdaptive : ToolBar() {

    override fun layoutChildren() {
        var hasNarrow = false
        var hasWide = false
        for (n in items) {
            if (n is NarrowModeAware && n.isManaged) {
                // hasNarrow becomes true once any managed adaptive item is narrow, and hasWide
                // once any is wide.
                if (!(hasNarrow || !n.narrowMode)) {
                    hasNarrow = true
                }
                if (!(hasWide || n.narrowMode)) {
                    hasWide = true
                }
            }
        }

        // This is the preferred width with each item in its current mode, at a fixed height of
        // 100.
        val adaptedWidth = computePrefWidth(100.0)

        if (width < adaptedWidth && hasWide) {
            // We need narrow mode while not all components have it enabled yet.
            var relayout = false
            // Items are narrowed front to back, stopping as soon as the toolbar fits.
            for (n in items) {
                if (n is NarrowModeAware && !n.narrowMode && n.isManaged) {
                    n.narrowMode = true
                    relayout = true
                    if (computePrefWidth(100.0) < width) {
                        // This is enough
                        break
                    }
                }
            }
            if (relayout) {
                // Mode changes resize the items, so another layout pass runs on a later pulse.
                Platform.runLater { requestLayout() }
            }
        } else if (width > adaptedWidth && hasNarrow) {
            // We could disable narrow mode on one element:
            for (n in items.reversed()) {
                if (n is NarrowModeAware && n.narrowMode && n.isManaged) {
                    n.narrowMode = false

                    // Reverting here stops the toolbar from switching the same item back and forth
                    // on each pass.
                    if (computePrefWidth(100.0) > width) {
                        // This is too much. Undo.
                        n.narrowMode = true
                    } else {
                        // Lay out again now and on the next pulse.
                        Platform.runLater { requestLayout() }
                        requestLayout()
                    }

                    break
                }
            }
        }

        super.layoutChildren()
    }

}
