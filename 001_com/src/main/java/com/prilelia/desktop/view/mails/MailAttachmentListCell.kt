/*
 * Renders one mail attachment as a list cell graphic: a preview image, a playing video or a type
 * icon, plus the file name and size. updateItem rebuilds the graphic through createView for each
 * non-empty item and attaches a drag handler to it. createView loads a fresh FXML layout whose
 * controller is an AttachmentCellFields. It picks the preview from the major part of the MIME type
 * and, for some types, from the subtype or the file name suffix. Image decoding and video setup
 * run on new background threads through companion helpers that receive the fields, attachment and
 * view but not the cell, and the video player is attached back on the JavaFX application thread.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.loadIconImage
import com.prilelia.desktop.model.db.mails.MailAttachment
import java.io.ByteArrayInputStream
import java.io.IOException
import java.text.MessageFormat
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.control.ListCell
import javafx.scene.layout.Region
import javafx.scene.media.Media
import javafx.scene.media.MediaException
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javax.activation.MimeType
import org.apache.commons.lang.StringUtils

class MailAttachmentListCell(
    resources: ResourceBundle
) : ListCell<MailAttachment>() {

    private val resourceBundle: ResourceBundle = resources

    /**
     * The ListView calls this when it reuses the cell. super must run first so the cell's item and
     * empty state are current.
     */
    override fun updateItem(attachment: MailAttachment?, empty: Boolean) {
        super.updateItem(attachment, empty)

        if (!empty && attachment != null) {
            // A new layout is built on every update, so a reused cell never keeps nodes from its
            // previous attachment.
            graphic = createView(attachment)
            // The handler receives both the cell and the attachment, so a drag starts from the
            // item shown now.
            graphic.setOnDragDetected(AttachmentDragStartHandler(this, attachment))
        } else {
            // Clearing the graphic stops an emptied cell from still showing the last attachment.
            graphic = null
        }
    }

    internal fun createView(attachment: MailAttachment): Region {
        // Each call parses the layout again and injects a new controller.
        val fxmlLoader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/mailattachmentlistcell.fxml"))
        val fields = AttachmentCellFields()
        fxmlLoader.setController(fields)
        // Loading happens outside the try blocks, so a failure here leaves createView to its
        // caller.
        val root = fxmlLoader.load<Region>()

        try {
            try {
                // Only the part before the slash is compared, lower-cased, so "Image/PNG" takes
                // the image branch. A null MIME type reaches the else branch and gets the generic
                // icon.
                when (attachment.mimeType?.substringBefore("/")?.lowercase()) {
                    "image" -> loadImageAsync(fields, attachment)
                    "video" -> {
                        // The icon is hidden so the media view added below takes its place in the
                        // stack pane.
                        DialogUtils.setNodeVisible(fields.imageAttachmentIcon, false)

                        val mediaView = MediaView()
                        mediaView.setFitWidth(150.0)
                        mediaView.setFitHeight(200.0)

                        fields.stackPaneImage!!.children.add(mediaView)

                        // Writing the temp file and building the player happen off the JavaFX
                        // thread, and the view stays empty until the player is attached.
                        Thread { playVideo(attachment, fields, mediaView) }.start()
                    }
                    "text" -> {
                        // MimeType parses the full type again and can throw on a malformed value.
                        // The inner catch then shows the error in the name label.
                        when (MimeType(attachment.mimeType).subType.lowercase()) {
                            "ics" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("fileICS.png"))
                            else  -> fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png") )
                        }

                        fields.imageAttachmentIcon!!.setFitWidth(100.0)
                        fields.imageAttachmentIcon!!.setFitHeight(150.0)
                    }
                    "message" -> {
                        when (MimeType(attachment.mimeType).subType.lowercase()) {
                            "rfc822" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("fileMail.png"))
                            else -> fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png"))
                        }

                        fields.imageAttachmentIcon!!.setFitWidth(100.0)
                        fields.imageAttachmentIcon!!.setFitHeight(150.0)
                    }
                    "application" -> {
                        // Word, spreadsheet and presentation subtypes each map onto one icon, and
                        // both zip subtypes share one icon.
                        when (MimeType(attachment.mimeType).subType.lowercase()) {
                            "ms-tnef" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("fileTNEF.png"))
                            "pdf" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("filePDF.png"))
                            "octet-stream" -> {
                                // Generic binary data: pick the icon by the file name's suffix
                                when (StringUtils.substringAfterLast(attachment.findFilename(), ".").lowercase()) {
                                    "ics" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("fileICS.png"))
                                    "pdf" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("filePDF.png"))
                                    "jpg" -> loadImageAsync(fields, attachment)
                                    else  -> fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png"))
                                }
                            }
                            "binary" -> {
                                // For this subtype only a "jpeg" suffix gets a preview, so
                                // "photo.jpg" sent as binary shows file.png. A name with no dot
                                // matches no case and also gets the generic icon.
                                when (StringUtils.substringAfterLast(attachment.findFilename(), ".").lowercase()) {
                                    "jpeg" -> loadImageAsync(fields, attachment)
                                    else  -> fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png"))
                                }
                            }
                            "x-zip-compressed", "zip" -> fields.imageAttachmentIcon!!.setImage(loadIconImage("fileZIP.png"))
                            "msword", "vnd.ms-word.document.macroEnabled.12", "vnd.ms-word.template.macroEnabled.12",
                            "vnd.openxmlformats-officedocument.wordprocessingml.document", "vnd.openxmlformats-officedocument.wordprocessingml.template" -> {
                                fields.imageAttachmentIcon!!.setImage(loadIconImage("fileDOC.png"))
                            }
                            "vnd.ms-excel.sheet.macroEnabled.12", "vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "vnd.ms-excel", "vnd.ms-excel.addin.macroEnabled.12", "vnd.ms-excel.sheet.binary.macroEnabled.12",
                            "vnd.openxmlformats-officedocument.spreadsheetml.template", "vnd.ms-excel.template.macroEnabled.12" -> {
                                fields.imageAttachmentIcon!!.setImage(loadIconImage("fileXLS.png"))
                            }
                            "vnd.ms-powerpoint.presentation.macroEnabled.12", "vnd.openxmlformats-officedocument.presentationml.presentation",
                            "vnd.openxmlformats-officedocument.presentationml.template", "vnd.ms-powerpoint",
                            "vnd.ms-powerpoint.template.macroEnabled.12", "vnd.ms-powerpoint.addin.macroEnabled.12",
                            "vnd.ms-powerpoint.slideshow.macroEnabled.12", "vnd.openxmlformats-officedocument.presentationml.slideshow" -> {
                                fields.imageAttachmentIcon!!.setImage(loadIconImage("filePPT.png"))
                            }
                            else -> {
                                fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png"))
                            }
                        }

                        // The fit sizes are set after the subtype switch, so they also apply to
                        // the image view that a "jpg" preview fills asynchronously.
                        fields.imageAttachmentIcon!!.setFitWidth(100.0)
                        fields.imageAttachmentIcon!!.setFitHeight(150.0)
                    }
                    else -> {
                        fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png"))
                        fields.imageAttachmentIcon!!.setFitWidth(100.0)
                        fields.imageAttachmentIcon!!.setFitHeight(150.0)
                    }
                }

                fields.labelName!!.setText(attachment.findFilename())
                // Exactly 1024 bytes is not above the limit and shows as "1024 Bytes".
                if (attachment.data.size > 1024) {
                    // The division is done on integers, so 2560 bytes becomes 2 and shows as "2
                    // KB".
                    fields.labelSize!!.setText(MessageFormat.format("{0,number,#.##} KB", attachment.data.size / 1024))
                } else {
                    fields.labelSize!!.setText(MessageFormat.format("{0,number,#} Bytes", attachment.data.size))
                }

            } catch (e: Exception) {
                // A failure while choosing the preview or setting the labels is printed and
                // reported in the name label instead of escaping updateItem.
                e.printStackTrace()
                fields.labelName!!.setText("Error: " + e.localizedMessage)

            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return root
    }

    companion object {
        /**
         * Each call starts its own thread, so many cells updating at once start as many threads.
         */
        private fun loadImageAsync(fields: AttachmentCellFields, attachment: MailAttachment) {
            Thread { loadImageData(fields, attachment) }.start()
        }

        /**
         * This must run on the JavaFX application thread, which playVideo ensures through
         * Platform.runLater.
         */
        private fun attachPlayer(mediaView: MediaView, mediaPlayer: MediaPlayer) {
            // Code to run on the JavaFX application thread
            mediaView.setMediaPlayer(mediaPlayer)
        }

        /**
         * This runs on the background thread started by createView.
         */
        private fun playVideo(attachment: MailAttachment, fields: AttachmentCellFields, mediaView: MediaView) {
            try {
                // The attachment bytes are written to a temp file, and the string form of that
                // file is handed to Media.
                val attachmentTempFile = AppUtils.writeAttachmentToTempFile(attachment)

                val media = Media(attachmentTempFile.toString())
                val mediaPlayer = MediaPlayer(media)

                // Only the attach step is posted to the UI thread. Media and MediaPlayer are built
                // on the background thread.
                Platform.runLater { attachPlayer(mediaView, mediaPlayer) }
            } catch (e: MediaException) {
                // The video cannot be played: fall back to the generic icon
                DialogUtils.setNodeVisible(fields.imageAttachmentIcon, true)

                // Only a MediaException leads here. The icon hidden in createView is shown again
                // with the generic file image.
                fields.imageAttachmentIcon!!.setImage(loadIconImage("file.png"))

                fields.imageAttachmentIcon!!.setFitWidth(100.0)
                fields.imageAttachmentIcon!!.setFitHeight(150.0)
            }
        }

        /**
         * This runs on the thread from loadImageAsync. The bytes are read from memory, not from a
         * file, and are passed with 150 and 200 to DialogUtils.setImageFromStream.
         */
        private fun loadImageData(fields: AttachmentCellFields, attachment: MailAttachment) {
            val inputStream = ByteArrayInputStream(attachment.data)
            DialogUtils.setImageFromStream(fields.imageAttachmentIcon, inputStream, 150, 200)
        }
    }
}
