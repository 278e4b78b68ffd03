/*
 * Manages the attachment list of one mail message. It wires the ListView with cells,
 * multi-selection, drop handling and an AttachmentListHandler, then runs AttachmentLoader inline
 * or on a new thread. AttachmentLoader later fills the items, attachments and allSelected. Files
 * come in through the optional button's chooser or by drops, are read into in-memory
 * MailAttachments, and can reveal the list container in an optional split pane.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.formatting.MimeTypes
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.DropTargetView
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.io.File
import java.net.URLConnection
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitPane
import javafx.scene.layout.Region
import org.apache.commons.lang.StringUtils

class MailAttachmentsPanel (
    val listViewAttachments: ListView<MailAttachment>,
    private val listViewAttachmentsContainer: Region,
    val mailMessage: MailMessage,
    val programSettings: LayoutContext,
    private val button: Button?,
    private val splitPane: SplitPane?,
    private val dividerKey : String?,
    private val dividerPosition : Double?,
    private val autoHide: Boolean,
    val copyAttachments: Boolean,
    val filterInline: Boolean,
    loadAsync: Boolean,
    private val onFilenameChanged: ((value: String?) -> Unit)?): AttachmentSelection {

    val allSelected = SimpleBooleanProperty()
    /**
     * Snapshot of the items as first loaded; it stays empty until AttachmentLoader installs
     * results.
     */
    var attachments: List<MailAttachment> = ArrayList()
    private val onDragDropped = DroppedFilesHandler(this)
    var loadThread: Thread? = null
    /**
     * AttachmentLoader reads this just before installing results; if it is true by then, the list
     * stays empty.
     */
    var loadCancelled = false

    init {
        val noentriesLabel = Label(programSettings.resourceBundle.getString("pleasewait"))
        noentriesLabel.styleClass.add("emptylisthint")
        // While the list is empty this shows the wait text, which AttachmentLoader later swaps for
        // the no-attachments text.
        listViewAttachments.placeholder = noentriesLabel

        DropTargetView.makeDropTarget(listViewAttachments)
        listViewAttachments.cellFactory = MailAttachmentCellFactory(this)

        listViewAttachments.selectionModel.selectionMode = SelectionMode.MULTIPLE

        listViewAttachments.onDragDropped = FunctionEventHandler(this.onDragDropped)

        AttachmentListHandler(listViewAttachments, programSettings, this, autoHide, onFilenameChanged, mailMessage.fkMailAccount)

        // as default, there are no attachments
        listViewAttachments.items = ObservableListWrapper(emptyList())

        val attachmentLoader: () -> Unit = AttachmentLoader(this, noentriesLabel)

        // The async load runs on a plain thread, and AttachmentLoader moves every UI change back
        // to the FX thread, so the list stays empty until then.
        if (loadAsync) {
            this.loadThread = Thread(attachmentLoader)
            loadThread?.start()
        } else {
            attachmentLoader()
        }

        button?.onAction = EventHandler<ActionEvent> { this.onAttachClicked(it) }
        button?.onDragOver = DragOverAcceptHandler
        button?.onDragDropped = FunctionEventHandler(this.onDragDropped)
    }

    private fun onAttachClicked(event: ActionEvent) {
        val chooser = FileChooserDialog()
        chooser.lastDirectoryKey = "emailattachdir"
        // Only the button's action calls this, so the button is present here; a cancelled or empty
        // choice adds nothing.
        val files = chooser.openFiles(this.button!!.scene.window)
        if (files != null && files.isNotEmpty()) addFiles(files)
    }

    /**
     * Reads each file fully into memory on the calling thread and uses its name as both cid and
     * filename. The MIME type falls back from the JDK name guess to a suffix lookup and then to
     * application/octet-stream. For example, report.PDF is looked up as pdf, and a name without a
     * dot gives an empty suffix.
     */
    fun addFiles(files: List<File>) {
        for (file in files) {
            listViewAttachments.items.add(
                MailAttachment(
                    URLConnection.guessContentTypeFromName(file.name)
                        ?: MimeTypes.findMimeTypeForSuffix(StringUtils.substringAfterLast(file.name, ".").lowercase())
                        ?: "application/octet-stream",
                    false,
                    file.name,
                    file.readBytes(),
                    file.name))
        }
        updatePanelVisibility()
    }

    // shows the attachments container in the split pane only while there are attachments
    fun updatePanelVisibility() {
        if (splitPane != null) {
            if (listViewAttachments.items.isNotEmpty()) {
                // The contains check stops repeated calls from adding the container twice or
                // resetting the divider.
                if (!splitPane.items.contains(listViewAttachmentsContainer)) {
                    splitPane.items.add(listViewAttachmentsContainer)
                    // When a split pane is given, dividerKey and dividerPosition must both be
                    // non-null; a stored position under the key wins over the default.
                    splitPane.setDividerPosition(0, PropertyUtils.getDoublePropertyOrDefault(dividerKey, dividerPosition!!))
                    PropertyUtils.bindSplitPaneDivider(splitPane, dividerKey!!, dividerPosition)
                }
            } else {
                splitPane.items.remove(listViewAttachmentsContainer)
            }
        }
    }

    /**
     * Returns the live selection list, which changes as the user selects.
     */
    override fun getSelectedAttachments(): MutableList<MailAttachment> {
        return listViewAttachments.selectionModel.selectedItems
    }

    override fun getSelectedAttachment(): MailAttachment? {
        return listViewAttachments.selectionModel.selectedItem
    }

    /**
     * Removing items can flip allSelected to false through the listener that AttachmentLoader
     * adds.
     */
    override fun removeAttachments(items: List<MailAttachment>) {
        listViewAttachments.items.removeAll(items)
    }

}
