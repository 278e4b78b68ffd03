/*
 * Fills an HBox with one styled label per mail label, skipping the excluded label and the
 * all-mails folder, and attaches a click handler that refers back to this bar.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.control.Label
import javafx.scene.layout.HBox

class MailLabelBar(labels: List<MailLabel>, private val mailMessage: MailMessage?, private val hBox: HBox, private val excluded: MailLabel?, private val programSettings: LayoutContext, bindVisible: Boolean) {

    private val labels: List<MailLabel>

    init {
        this.labels = labels
        // Existing children are removed first, so building a new bar on the same box replaces its
        // old labels.
        hBox.children.clear()
        this.labels.forEach { label ->
            if (label.equals(excluded) || label.isAllMailsFolder) {
                return@forEach
            }
            val labelView = Label(label.name)
            labelView.styleClass.add("email-label")
            if (bindVisible) {
                // Binding managed to visible makes hidden labels take no space in the box.
                labelView.managedProperty().bind(labelView.visibleProperty())
                labelView.visibleProperty().bind(label._hiddenProperty.not())
            }
            hBox.children.add(labelView)
        }
        hBox.onMouseClicked = MouseClickHandler<javafx.event.Event>(this)
    }

    fun showMessageWindow() {
        // Does nothing without a message; otherwise the box must already be in a scene to supply
        // the dialog's window.
        mailMessage?.let {
            MailLabelHelper.showLabelDialog(
                hBox.scene.window, programSettings, listOf(it)
            )
        }
    }

}
