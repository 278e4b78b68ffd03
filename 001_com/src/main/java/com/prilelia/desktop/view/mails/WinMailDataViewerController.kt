/*
 * Controller for a dialog that lists the files packed inside a TNEF (winmail.dat) attachment.
 * setData parses the raw bytes with Apache POI's HMEF reader. It turns each embedded attachment
 * into a MailAttachment and shows the results in the FXML list view, with cells from
 * AttachmentCellFactory.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.ResourceBundle
import javafx.collections.FXCollections
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListView
import org.apache.poi.hmef.Attachment
import org.apache.poi.hmef.HMEFMessage
import org.apache.poi.hmef.attribute.MAPIAttribute
import org.apache.poi.hmef.attribute.MAPIStringAttribute
import org.apache.poi.hsmf.datatypes.MAPIProperty

class WinMailDataViewerController : ProgramSettingsAware2, Initializable {

    /**
     * Holds the layout context handed in by setProgramSettings. The programSettings getter reads
     * it back.
     */
    private val programSettingsStore = ProgramSettingsHolder()
    val programSettings: LayoutContext
        get() = programSettingsStore.programSettings

    /**
     * setData passes programSettings on to the list handler, so the settings need to be set before
     * setData is called.
     */
    override fun setProgramSettings(programSettings: LayoutContext) {
        programSettingsStore.programSettings = programSettings
    }

    /**
     * Injected by FXMLLoader. Reading this lateinit property before the FXML has loaded throws
     * UninitializedPropertyAccessException.
     */
    @FXML
    lateinit var listViewAttachments: ListView<MailAttachment>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    /**
     * The bytes must be a TNEF stream. The HMEFMessage constructor throws an IOException when it
     * cannot read them.
     */
    fun setData(data: ByteArray, attachment: MailAttachment) {
        val message = HMEFMessage(ByteArrayInputStream(data))

        listViewAttachments.cellFactory = AttachmentCellFactory(this)

        // The MIME type comes from the ATTACH_MIME_TAG MAPI attribute when one is present. Without
        // it the type falls back to application/binary.
        val attachments = message.attachments.map { currentAttachment: Attachment ->
            val mimetype: String? = currentAttachment.getMAPIAttribute(MAPIProperty.ATTACH_MIME_TAG)?.let { mapiAttribute: MAPIAttribute? ->
                MAPIStringAttribute.getAsString(mapiAttribute)
            }
            MailAttachment(
                    mimetype ?: "application/binary",
                    false,
                    currentAttachment.longFilename,
                    currentAttachment.contents,
                    currentAttachment.filename)
        }
        // The list view shows an observable wrapper around the mapped list, replacing any earlier
        // items.
        listViewAttachments.items = FXCollections.observableList(attachments)

        val attachmentSelection = WinMailAttachmentSelection(this)
        val attachmentListHandler = AttachmentListHandler(listViewAttachments, programSettings, attachmentSelection, false)
    }
}
