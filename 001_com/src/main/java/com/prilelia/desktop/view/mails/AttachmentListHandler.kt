/*
 * Runs the actions on mail attachments that an AttachmentSelection reports as selected: opening
 * with the system application, previewing images and text, copying an image, showing details,
 * saving, zipping, uploading to Google Drive and removing. The constructor hands itself to the
 * key, double-click and context-menu handlers of the list, so those handlers call back into these
 * methods. Slow work (opening, uploading) runs on new threads, and each result or error is passed
 * back to the JavaFX thread with Platform.runLater. Errors from file work are shown in an error
 * dialog.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.drive.GoogleDriveService
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.awt.Desktop
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javafx.application.Platform
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextArea
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javax.mail.internet.ContentType
import org.apache.commons.lang.StringUtils
import org.apache.http.entity.ByteArrayEntity

/**
 * The actions on a list of mail attachments: open, preview, save, zip, copy, upload to Google Drive and
 * (when editable) remove; wires the list's keys, double click and context menu to them.
 */
class AttachmentListHandler(
        val listView: ListView<MailAttachment>,
        val programSettings: LayoutContext,
        val selection: AttachmentSelection,
        val isReadOnly: Boolean,
        val onStatusChange: ((String?) -> Unit)? = null,
        private val fkMailAccount: Int? = null) {

    /**
     * Each handler gets this instance, so keys, double clicks and the context menu all reach the
     * same actions.
     */
    init {
        listView.onKeyPressed = MailKeyHandler(this)
        listView.onMouseClicked = MailDoubleClickHandler(this)
        listView.onContextMenuRequested = AttachmentContextMenuHandler(this)
    }

    private fun selectedAttachment(): MailAttachment? = selection.getSelectedAttachment()

    /**
     * Keeps only the type and subtype, lowercased, so checks are not affected by parameters or
     * case: "Image/PNG; name=a.png" becomes "image/png".
     */
    private fun baseMimeType(attachment: MailAttachment): String =
            ContentType(attachment.mimeType).baseType.lowercase(Locale.getDefault())

    /**
     * Gives every later step a usable name when the attachment has none.
     */
    private fun filenameOf(attachment: MailAttachment): String = attachment.findFilename() ?: "attachment"

    /**
     * Writes the attachment to a temporary file and opens it with the desktop's default
     * application.
     */
    fun openAttachment() {
        val attachment = selectedAttachment() ?: return
        // Runs on its own thread so that writing the file and starting the application do not
        // block the UI; the error dialog is moved back onto the JavaFX thread.
        Thread {
            try {
                Desktop.getDesktop().open(File(AppUtils.writeAttachmentToTempFile(attachment)))
            } catch (e: Exception) {
                Platform.runLater { DialogUtils.showError(e) }
            }
        }.start()
    }

    /**
     * Only images and "text/" types can be previewed; with no selection the answer is false.
     */
    fun canPreview(): Boolean {
        val attachment = selectedAttachment() ?: return false
        return isImageAttachment() || baseMimeType(attachment).startsWith("text/")
    }

    fun isImageAttachment(): Boolean {
        val attachment = selectedAttachment() ?: return false
        return baseMimeType(attachment).startsWith("image/")
    }

    /**
     * Images are shown in a scroll pane, and anything else that passed canPreview as read-only
     * text.
     */
    fun previewAttachment() {
        if (!canPreview()) return
        val attachment = selectedAttachment()!!
        val node = if (isImageAttachment()) {
            ScrollPane(ImageView(Image(ByteArrayInputStream(attachment.data))))
        } else {
            // Decodes the bytes with the charset parameter of the MIME type, or UTF-8 when it has
            // none.
            TextArea(String(attachment.data, charset(ContentType(attachment.mimeType).getParameter("charset") ?: "UTF-8"))).apply { isEditable = false }
        }
        DialogUtils.showNodeDialog(filenameOf(attachment), node, false, listView.scene.window)
    }

    /**
     * Puts the selected attachment's bytes on the system clipboard as an image; nothing happens
     * when no attachment is selected.
     */
    fun copyImageToClipboard() {
        val attachment = selectedAttachment() ?: return
        val content = ClipboardContent()
        content.putImage(Image(ByteArrayInputStream(attachment.data)))
        Clipboard.getSystemClipboard().setContent(content)
    }

    /**
     * The info controller is used without its FXML: its labels are made here and laid out in a
     * grid built in code, with one row for each property.
     */
    fun showAttachmentInfo() {
        val attachment = selectedAttachment() ?: return
        val info = AttachmentInfoController()
        info.labelName = Label()
        info.labelMimeType = Label()
        info.labelSize = Label()
        info.labelCID = Label()
        info.labelContentDisposition = Label()
        info.attachment = attachment
        val grid = GridPane()
        grid.hgap = 8.0
        grid.vgap = 4.0
        grid.addRow(0, Label("Name"), info.labelName)
        grid.addRow(1, Label("MIME-Type"), info.labelMimeType)
        grid.addRow(2, Label("Size"), info.labelSize)
        grid.addRow(3, Label("CID"), info.labelCID)
        grid.addRow(4, Label("Content-Disposition"), info.labelContentDisposition)
        DialogUtils.showNodeDialog(programSettings.bundle.getString("informations"), grid, false, listView.scene.window)
    }

    /**
     * Writes every selected attachment into one zip file that the user chooses; cancelling the
     * chooser does nothing.
     */
    fun exportAsZip() {
        val chooser = FileChooserDialog()
        chooser.lastDirectoryKey = "emailattachdir"
        chooser.fileChooser.initialFileName = "attachments.zip"
        val file = chooser.saveFile(listView.scene.window) ?: return
        try {
            // use closes the zip stream, and with it the file, even when writing fails.
            ZipOutputStream(FileOutputStream(file)).use { zip ->
                val names = HashSet<String>()
                for (attachment in selection.getSelectedAttachments()) {
                    var name = filenameOf(attachment)
                    var i = 1
                    // Entry names must be unique in a zip, so a name already used gets a counter
                    // prefix: a third "a.pdf" becomes "1_a.pdf" if that name is free, else
                    // "2_a.pdf".
                    while (!names.add(name)) {
                        name = "${i++}_" + filenameOf(attachment)
                    }
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(attachment.data)
                    zip.closeEntry()
                }
            }
        } catch (e: Exception) {
            DialogUtils.showError(e)
        }
    }

    /**
     * Without a Google Drive account nothing happens. Each selected attachment gets its own
     * progress dialog and upload thread, working from a copy of the selection taken at the start.
     */
    fun uploadAllToDrive() {
        val account = programSettings.database.googleDriveAccount ?: return
        for (attachment in ArrayList(selection.getSelectedAttachments())) {
            val progress = VBox(8.0, ProgressIndicator(), Label(filenameOf(attachment)))
            val stage = DialogUtils.showNodeDialog(programSettings.bundle.getString("uploadtogoogledrive"), progress, false, listView.scene.window)
            val callback = DriveUploadCallback(this, stage)
            Thread {
                try {
                    val entity = GoogleDriveService.getInstance(ConvertTranslations()).uploadAttachment(account, filenameOf(attachment),
                            ByteArrayEntity(attachment.data), baseMimeType(attachment), filenameOf(attachment), emptyList())
                    // The callback runs on the JavaFX thread; it receives the uploaded entity, or
                    // an empty entity together with the error.
                    Platform.runLater { callback(entity, null) }
                } catch (e: Exception) {
                    Platform.runLater { callback(com.prilelia.common.json.AttachmentEntity(), e) }
                }
            }.start()
        }
    }

    /**
     * One attachment is saved through a file chooser that suggests its name; several are written
     * into a chosen directory, each under its own filename.
     */
    fun saveAttachments() {
        val attachments = selection.getSelectedAttachments()
        if (attachments.isEmpty()) return
        try {
            if (attachments.size == 1) {
                val attachment = attachments[0]
                val chooser = FileChooserDialog()
                chooser.lastDirectoryKey = "emailattachdir"
                chooser.fileChooser.initialFileName = filenameOf(attachment)
                val ext = StringUtils.substringAfterLast(filenameOf(attachment), ".").lowercase(Locale.getDefault())
                // When the map knows the extension, the chooser offers a filter for it: for
                // example, a title with its extensions as "*.jpg", "*.png" and so on.
                lazyExtensionsByType.value[ext]?.let { (title, extensions) ->
                    chooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(title, extensions.map { "*.$it" }))
                }
                val file = chooser.saveFile(listView.scene.window) ?: return
                AttachmentFileWriter(attachment)(file)
            } else {
                val directory = DirectoryChooser().showDialog(listView.scene.window) ?: return
                for (attachment in attachments) {
                    AttachmentFileWriter(attachment)(File(directory, filenameOf(attachment)))
                }
            }
        } catch (e: Exception) {
            DialogUtils.showError(e)
        }
    }

    /** Removes the selected attachments from the list. */
    fun refreshSelection() {
        // Hands over a copy of the selected list, so the removal does not change the list that is
        // being read.
        selection.removeAttachments(ArrayList(selection.getSelectedAttachments()))
    }

    /**
     * extensionsByTitle is a linked map, so the titles keep the order written here.
     */
    companion object {
        /** File type titles with their extensions, used as the save dialog's filters. */
        val extensionsByTitle: Map<String, List<String>> = linkedMapOf(
                "Images" to listOf("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff"),
                "PDF" to listOf("pdf"),
                "Text" to listOf("txt", "csv", "ini", "log"),
                "Calendar" to listOf("ics"),
                "Contacts" to listOf("vcf"),
                "E-Mail" to listOf("eml", "msg"),
                "Documents" to listOf("doc", "docx", "odt", "rtf"),
                "Spreadsheets" to listOf("xls", "xlsx", "ods"),
                "Presentations" to listOf("ppt", "pptx", "odp"),
                "Archives" to listOf("zip", "rar", "7z", "gz"),
                "Audio" to listOf("mp3", "wav", "m4a", "ogg"),
                "Video" to listOf("mp4", "mov", "avi", "mkv"))

        /** Extension to its title and the title's extensions. */
        val lazyExtensionsByType = lazy(MailFolderTitleMapBuilder)
    }
}
