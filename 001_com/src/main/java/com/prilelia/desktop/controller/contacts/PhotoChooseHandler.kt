/*
 * Handles mouse clicks on the contact photo. A single primary click opens a file chooser filtered
 * to jpg, jpeg and png, with lastDirectoryKey set to "contactsopenimagedir". When a file is
 * chosen, its bytes go into the controller, an Image is built from them, uploadPhoto is set, and
 * the image view is updated. A secondary click does nothing here.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.FileChooserDialog
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import javafx.event.EventHandler
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.FileChooser

internal class PhotoChooseHandler(private val controller: ContactEditExchangeController, private val imageView: ImageView) :
    EventHandler<MouseEvent>
{
    override fun handle(event: MouseEvent) {
        // Any click count other than one matches no branch, so double clicks are ignored and left
        // unconsumed.
        when (event.clickCount) {
            1 -> {
                if (event.button == MouseButton.PRIMARY) {
                    val fileDialog = FileChooserDialog()
                    fileDialog.lastDirectoryKey = "contactsopenimagedir"

                    fileDialog.setDialogTitle(controller.programSettings.resourceBundle.getString("open"))

                    fileDialog.fileChooser.extensionFilters.add(
                        FileChooser.ExtensionFilter(
                            controller.programSettings.resourceBundle.getString("image") + " (*.jpg, *.png)",
                            "*.jpg", "*.png", "*.jpeg"
                        )
                    )

                    val file = fileDialog.openFile(null)
                    if (file != null) {
                        // The file is read once into photoBytes, and the Image is then built from
                        // those same bytes, so both fields reflect identical content.
                        controller.photoBytes = FileInputStream(file).use { it.readBytes() }
                        controller.photo = Image(ByteArrayInputStream(controller.photoBytes))
                        controller.uploadPhoto = true
                        imageView.image = controller.photo
                    }

                    // The event is consumed for every single primary click, even when the dialog
                    // is cancelled; a cancelled dialog leaves the previous photo and flags
                    // unchanged.
                    event.consume()
                } else if (event.button == MouseButton.SECONDARY) {
                    // Kontext-Menü
                }
            }
        }
    }
}
