/*
 * Shows a QR code for the stored account ID and the list of devices known to PrileLiaServerApi,
 * with buttons to remove, test and refresh. Server calls in initialize and onReload run on new
 * threads and make every control change on the JavaFX thread through Platform.runLater. When no
 * "cgsaccid" property exists, an account is created first, and only then is the QR code built and
 * the list loaded. onReload also refreshes the shared list returned by
 * PrileLiaServerApi.getConnectedDevices before copying it into the view.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.json.ConnectedDevice
import com.prilelia.desktop.network.calengooserver.PrileLiaServerApi
import com.prilelia.desktop.persistency.PropertyUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.embed.swing.SwingFXUtils
import javafx.event.ActionEvent
import javafx.fxml.Initializable
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressIndicator
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.VBox
import org.controlsfx.control.Notifications

open class ConnectedDevicesViewController : Initializable {
    lateinit var listViewConnectedDevices: ListView<ConnectedDevice>

    lateinit var buttonRemove: Button

    lateinit var imageViewQRCode: ImageView

    lateinit var progressIndicatorListView: ProgressIndicator

    lateinit var buttonTest: Button

    lateinit var progressIndicatorCode: ProgressIndicator

    lateinit var vBoxListDevices: VBox

    lateinit var buttonDoneScanning: Button

    /**
     * Kept from initialize for the notification text in onTest.
     */
    private lateinit var resources: ResourceBundle

    override fun initialize(location: URL?, resources: ResourceBundle) {
        this.resources = resources

        // Bind list view interaction to button.
        buttonRemove.disableProperty().bind(Bindings.isEmpty(listViewConnectedDevices.selectionModel.selectedItems))
        buttonTest.disableProperty().bind(Bindings.isEmpty(listViewConnectedDevices.selectionModel.selectedItems))

        // Managed follows visible, so hidden nodes give up their layout space. The device box
        // shows only while the list has items and the done-scanning button only while it is empty,
        // so exactly one of them is shown.
        vBoxListDevices.managedProperty().bind(vBoxListDevices.visibleProperty())
        vBoxListDevices.visibleProperty().bind(Bindings.isNotEmpty(listViewConnectedDevices.items))

        buttonDoneScanning.managedProperty().bind(buttonDoneScanning.visibleProperty())
        buttonDoneScanning.visibleProperty().bind(Bindings.isEmpty(listViewConnectedDevices.items))
        buttonDoneScanning.alignment = Pos.CENTER


        listViewConnectedDevices.cellFactory = ConnectedDeviceCellFactory(this)

        // The context menu copies the URL-encoded account ID, not the QR text with its prefix.
        if (PropertyUtils.hasProperty("cgsaccid")) {
            imageViewQRCode.image = createQrImage()

            val contextMenu = ContextMenu()
            val menuItemCopyToClipboard = MenuItem(resources.getString("copytoclipboard"))
            menuItemCopyToClipboard.setOnAction {
                DialogUtils.copyToClipboard(Utils.urlEncode(PropertyUtils.getProperty("cgsaccid")))
            }
            contextMenu.items.add(menuItemCopyToClipboard)
            DialogUtils.attachContextMenu(imageViewQRCode, contextMenu)

            onReload(null)
        } else {
            // A progress of -1.0 makes the indicator indeterminate.
            progressIndicatorCode.progress = -1.0
            progressIndicatorCode.isVisible = true
            // The finally block hides the indicator whether account creation succeeded or failed;
            // on failure no QR code is built and no reload starts.
            Thread {
                try {
                    // Create account on server.
                    PrileLiaServerApi.createAccount()
                    Platform.runLater {
                        // Update the QR code.
                        imageViewQRCode.image = createQrImage()
                        // Load the list of devices.
                        onReload(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    DialogUtils.showError("Account", e)
                } finally {
                    // Hide the progress indicator.
                    Platform.runLater {
                        progressIndicatorCode.isVisible = false
                    }
                }
            }.start()

        }
    }

    /**
     * Creates a QR code image for the stored PrileLia account ID.
     *
     * @return A JavaFX image.
     */
    private fun createQrImage(): Image {
        val qrCodeWriter = QRCodeWriter()
        val qrCodeStr = "PrileLiaID: ${PropertyUtils.getProperty("cgsaccid")}"
        // Nullable because it is only assigned inside the try block.
        var image: BufferedImage? = null
        try {
            // Draws the 300×300 bit matrix as one black 1×1 rectangle per set bit on a white fill,
            // with i as x and j as y; a set bit at (10, 20) blackens the pixel at x = 10, y = 20.
            val bitMatrix = qrCodeWriter.encode(qrCodeStr, BarcodeFormat.QR_CODE, 300, 300)
            image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
            image.createGraphics()
            val graphics: Graphics2D = image.graphics as Graphics2D
            graphics.color = Color.WHITE
            graphics.fillRect(0, 0, 300, 300)
            graphics.color = Color.BLACK

            for (i in 0..299) {
                for (j in 0..299) {
                    if (bitMatrix[i, j]) {
                        graphics.fillRect(i, j, 1, 1)
                    }
                }
            }
        } catch (e: WriterException) {
        }
        return SwingFXUtils.toFXImage(image, null)
    }

    fun onReload(event: ActionEvent?) {
        progressIndicatorListView.progress = -1.0
        progressIndicatorListView.isVisible = true
        // The shared device list is filled on this worker thread, and the view then gets its own
        // copy of the items on the JavaFX thread. The indicator is hidden in finally, even after
        // an error.
        Thread {
            try {
                // Load devices from the server.
                PrileLiaServerApi.getConnectedDevices().setAll(PrileLiaServerApi.downloadConnectedDevices())
                // Update the list view on the JavaFX application thread.
                val newItems = PrileLiaServerApi.getConnectedDevices()
                Platform.runLater {
                    listViewConnectedDevices.items.setAll(newItems)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                DialogUtils.showError("Load Devices", e)
            } finally {
                // Hide the progress indicator.
                Platform.runLater {
                    progressIndicatorListView.isVisible = false
                }
            }
        }.start()
    }

    fun onRemove(event: ActionEvent) {
        try {
            // Runs on the calling thread. The reload happens only when registerDevices returns
            // without throwing; otherwise an error dialog is shown.
            PrileLiaServerApi.registerDevices(listViewConnectedDevices.selectionModel.selectedItems)
            onReload(event)
        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showError("Remove Device", e)
        }
    }

    fun onTest(event: ActionEvent) {
        // Send a notification to the device from the selected entry.
        val title = "PrileLia Desktop"
        val description = "Test"
        // The test button is disabled while nothing is selected, so a click on it always has a
        // selected device to send to. Errors from sendToDevice are not caught here.
        PrileLiaServerApi
                .sendToDevice(listViewConnectedDevices.selectionModel.selectedItem, title, description)
        // Show a message that it has been sent.
        Notifications.create().text(resources.getString("testmessagesenttodevice"))
                .position(Pos.CENTER).darkStyle().showInformation()
    }

    /**
     * Same as a manual reload; the button is visible only while the list is empty.
     */
    fun onDoneScanning(event: ActionEvent) {
        onReload(event)
    }
}
