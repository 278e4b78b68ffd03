/*
 * Builds a four-entry context menu for an image URL, places it at the centre of the web view, and
 * routes the choices to open or save. Both actions end in downloadImage, which streams the URL's
 * bytes into a file. Opening writes to a temporary file and hands it to the system browser. Saving
 * first asks for a target through a file chooser on a later UI pulse.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.controller.Browser
import org.controlsfx.control.PopOver
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.web.WebView
import javafx.stage.FileChooser

/**
 * Shows a context menu that lets the user open or save an image displayed in a web view.
 */
class BridgeImageRightClick(private val webView: WebView, private val resourceBundle: ResourceBundle) {

    fun clickedOnImage(imageUrl: String) {
        val contentNode = webView
        val contextMenu = ContextMenu()
        val miOpenimage = MenuItem("Open image")
        miOpenimage.setOnAction { event -> openImage(imageUrl, event) }
        val miSaveimageas = MenuItem("Save image as...")
        miSaveimageas.setOnAction { event -> saveImage(imageUrl, event) }
        val miCancel = MenuItem(resourceBundle.getString("cancel"))
        miCancel.setOnAction { event -> onCancel(event) }
        contextMenu.items.addAll(miOpenimage, miSaveimageas, SeparatorMenuItem(), miCancel)

        // Show the menu centered over the web view.
        val centerInScreen = contentNode.localToScreen(contentNode.width / 2 - contextMenu.prefWidth(-1.0) / 2, contentNode.height / 2 - contextMenu.prefHeight(-1.0) / 2)
        // For example, an 800 by 600 view and a menu preferring 160 by 100 give the local point
        // (320, 250), which localToScreen turns into the screen position passed to show.
        contextMenu.show(contentNode, centerInScreen.x, centerInScreen.y)
    }

    /**
     * URLs with the emailattachment protocol are read through DialogUtils.openAttachmentStream,
     * and if it returns null no file is written; all others are read from the URL's own
     * connection, and the target file's old contents are replaced.
     */
    private fun downloadImage(imageUrl: String, file: File) {
        val url = URL(imageUrl)
        when {
            url.protocol == "emailattachment" -> {
                DialogUtils.openAttachmentStream(url, false)?.let {
                    it.copyTo(FileOutputStream(file))
                }
            }
            else -> url.openConnection().inputStream.copyTo(FileOutputStream(file))
        }
    }

    private fun openImage(imageUrl: String, event: ActionEvent) {
        // The temp file always gets a .jpg suffix whatever the image format, and the download
        // finishes before the browser is asked to open it.
        val file = File.createTempFile("image", ".jpg")
        downloadImage(imageUrl, file)
        Browser.openURLWithSystemBrowser(file.toURI())
    }

    private fun saveImage(imageUrl: String, event: ActionEvent) {
        // Defers the chooser until the current menu action has returned.
        Platform.runLater {
            showSaveDialog(imageUrl)
        }
    }

    private fun onCancel(event: ActionEvent) {
        // Nothing to do
    }

    private fun showSaveDialog(imageUrl: String) {
        // Keep a surrounding pop-over open while the file chooser is shown.
        val contentNode = webView.scene.window as? PopOver
        contentNode?.isAutoHide = false

        val chooser = FileChooser()
        chooser.title = resourceBundle.getString("saveas")

        val f = chooser.showSaveDialog(webView.scene.window)
        if (f != null) {
            downloadImage(imageUrl, f)
        }

        (webView.scene.window as? PopOver)?.isAutoHide = true
    }

}
