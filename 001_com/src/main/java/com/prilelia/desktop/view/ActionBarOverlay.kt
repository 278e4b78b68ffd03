/*
 * Shows one floating row of move, copy and cancel buttons over a pane, and colors text with an
 * integer color when used as a text styler. The row that is currently shown is kept in the shared
 * activeBox field. showActionButtons first calls removeActiveBox, then builds the row and places
 * it at the given point. Once the cancel button's bounds change, it shifts the row back inside the
 * pane. Both companion methods are synchronized on the companion, so a removal and the building of
 * a new row do not interleave.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TextStyler

import java.util.ResourceBundle

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Bounds
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.text.Text

open class ActionBarOverlay(private val color:Int) : TextStyler {
    companion object {
        /**
         * Holds the row currently shown. showActionButtons sets it, removeActiveBox clears it, and
         * the bounds listener reads it.
         */
        @JvmField var activeBox : MyUnmanagedHBox? = null

        @JvmStatic
        @Synchronized
        fun removeActiveBox() {
            val currentActiveBox = activeBox
            if (currentActiveBox != null) {
                val parentPane = currentActiveBox.parent
                // A box with no parent stays in activeBox, so the field is cleared only after the
                // box is actually taken out of a pane.
                if (parentPane != null) {
                    (parentPane as Pane).children.remove(currentActiveBox)
                    activeBox = null
                }
            }
        }


        @JvmStatic
        @Synchronized
        fun showActionButtons(pane: Pane, layoutX: Double, layoutY: Double, bundle: ResourceBundle, move: EventHandler<ActionEvent>, copy: EventHandler<ActionEvent>, cancel: EventHandler<ActionEvent>, recurring: Boolean, copyRecurring: EventHandler<ActionEvent>?) {
            // Removing the previous row first leaves only one action row on screen.
            removeActiveBox()

            val row = MyUnmanagedHBox(2.0)
            // The row is unmanaged, so the pane's layout does not move or size it, and its place
            // comes only from the coordinates set below.
            row.isManaged = false
            activeBox = row
            row.style = "-fx-background-color: darkgray; -fx-background-radius: 3px; -fx-padding: 5px;"
            Button(bundle.getString("move")).apply {
                onAction = move
                row.children.add(this)
            }
            // A recurring item gets two copy buttons, one for a single copy and one for a
            // recurring copy. Any other item gets one copy button. A null copyRecurring leaves
            // that button without a handler.
            if (recurring) {
                Button(bundle.getString("copysingle")).apply {
                    onAction = copy
                    row.children.add(this)
                }
                Button(bundle.getString("copyrecurring")).apply {
                    onAction = copyRecurring
                    row.children.add(this)
                }
            } else {
                Button(bundle.getString("copy")).apply {
                    onAction = copy
                    row.children.add(this)
                }
            }
            // The cancel button is kept so that a change in its bounds can trigger the
            // repositioning below.
            val cancelButton = Button(bundle.getString("cancel")).apply {
                onAction = cancel
                row.children.add(this)
            }
            // relocate subtracts the layout bounds' minimum, and the two assignments then set the
            // layout origin exactly to the given point.
            row.relocate(layoutX, layoutY)
            row.layoutX = layoutX
            row.layoutY = layoutY

            // Once the buttons are laid out, keep the box inside the pane
            cancelButton.layoutBoundsProperty().addListener(object : ChangeListener<Bounds> {
                override fun changed(observable: ObservableValue<out Bounds>?, oldValue: Bounds?, newValue: Bounds?) {
                    // The listener reads activeBox rather than row, so it moves whichever row is
                    // active now, and it does nothing when none is.
                    val currentActiveBox = activeBox ?: return
                    // Example: with a pane width of 400, a box at x 350 that is 120 wide overflows
                    // (470 > 400), so x becomes 280. A box wider than the pane is clamped to x 0.
                    if (currentActiveBox.layoutX + currentActiveBox.width > pane.width) {
                        currentActiveBox.layoutX = Math.max(0.0, pane.width - currentActiveBox.width)
                    }
                    if (currentActiveBox.layoutY + currentActiveBox.height > pane.height) {
                        currentActiveBox.layoutY = Math.max(0.0, pane.height - currentActiveBox.height)
                    }
                }
            })

            // The row is added only after its buttons, handlers and listener are all in place.
            pane.children.add(row)
        }
    }

    /**
     * Converts the constructor's integer color through DialogUtils.toColor and uses it as the text
     * fill.
     */
    override fun apply(text: Text) {
        text.fill = DialogUtils.toColor(color)
    }
}
