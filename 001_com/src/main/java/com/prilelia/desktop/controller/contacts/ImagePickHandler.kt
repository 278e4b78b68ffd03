/*
 * Responds to a single primary-button click on the contact photo by opening a file chooser and
 * loading the chosen image. The file's raw bytes are stored on the controller first, then decoded
 * from those same bytes into the displayed Image, and uploadPhoto is raised, which reverses the
 * remove path in ImageContextMenuHandler. If the chooser is cancelled, the current photo stays
 * unchanged.
 */
package com.prilelia.desktop.controller.contacts

import java.io.ByteArrayInputStream
import java.io.FileInputStream

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.FileChooser

import com.prilelia.desktop.view.FileChooserDialog

internal class ImagePickHandler(
    private val controller: ContactEditController,
    private val imageView: ImageView
) : EventHandler<Event> {
    override fun handle(event: Event) {
        val me = event as MouseEvent
        // Later clicks in a double-click have clickCount 2 and are skipped, so the chooser opens
        // only once.
        if (me.clickCount == 1) {
            if (me.button == MouseButton.PRIMARY) {
                val fc = FileChooserDialog()
                fc.lastDirectoryKey = "contactsopenimagedir"
                fc.setDialogTitle(controller.programSettings.resourceBundle.getString("open"))
                val extensions: MutableList<FileChooser.ExtensionFilter> =
                    fc.fileChooser.extensionFilters
                // The description names only jpg and png, but files matching the jpeg pattern are
                // accepted as well.
                extensions.add(
                    FileChooser.ExtensionFilter(
                        controller.programSettings.resourceBundle.getString("image") + " (*.jpg, *.png)",
                        "*.jpg",
                        "*.png",
                        "*.jpeg"
                    )
                )
                val ret = fc.openFile(imageView.scene.window)
                if (ret != null) {
                    // The whole file is read into memory, and use closes the stream even if
                    // reading throws.
                    controller.photoBytes = FileInputStream(ret).use { it.readBytes() }
                    // Decoding from the stored bytes ensures photoBytes and photo describe the
                    // same picture.
                    controller.photo = Image(ByteArrayInputStream(controller.photoBytes))
                    controller.uploadPhoto = true
                    imageView.image = controller.photo
                }
                // The click is consumed even when the dialog was cancelled.
                event.consume()
            }
            if (me.button == MouseButton.SECONDARY) {
            }
        }
    }
}
