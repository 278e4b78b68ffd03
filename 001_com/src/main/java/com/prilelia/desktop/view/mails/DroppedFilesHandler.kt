/*
 * Adds files dropped onto the panel, deferring the add to a later FX pulse; drops without files
 * stay unconsumed.
 */
package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.scene.input.DragEvent

class DroppedFilesHandler(private val panel: MailAttachmentsPanel) : (DragEvent) -> Unit {
    override fun invoke(event15: DragEvent) {
        val dragboard = event15.dragboard
        val files = dragboard.files
        if (files != null && files.size > 0) {
            Platform.runLater { panel.addFiles(files) }
            event15.consume()
        }
    }
}
