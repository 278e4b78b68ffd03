/*
 * Shows one customer notification as an FXML-backed row: the contact photo, the minutes value, the
 * receiver and the message with its keywords replaced. The init block needs the FXML fields to be
 * injected by the superclass constructor before it runs. Otherwise reading a lateinit field throws
 * UninitializedPropertyAccessException. Clicking the image looks up the contact and shows its
 * details in a popover.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache.IncludeRemoteSources
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetailsView
import com.prilelia.desktop.view.custom.BaseControlVBox
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.image.ImageView

class CustomerNotificationDisplayRow(
    val customerNotification: CustomerNotification,
    val programSettings: LayoutContext,
    event: SimpleEvent
) : BaseControlVBox(programSettings.bundle) {
    @FXML
    lateinit var imageViewContact: ImageView

    @FXML
    lateinit var labelMinutes: Label

    @FXML
    lateinit var labelPhone: Label

    @FXML
    lateinit var labelMsg: Label

    init {
        // The photo is requested only when the notification names a contact, and the image is
        // styled in either case.
        customerNotification.contactName?.also { name ->
            imageViewContact.image =
                ContactManager.getInstance()!!.getContactPhoto(name, customerNotification.receiver)
        }
        DialogUtils.styleImage(imageViewContact)
        labelMinutes.text = customerNotification.minutes.toString()
        labelPhone.text = customerNotification.receiver
        labelMsg.text = customerNotification.getMessageWithReplacedKeywords(programSettings.database, event)
    }

    /**
     * FXML resource that defines the layout and the injected controls.
     */
    override fun getXMLFilename(): String? {
        return "/com/prilelia/desktop/controller/customernotificationdisplayrow.fxml"
    }

    /**
     * Opens one popover per contact the name search returns, each anchored to this row.
     */
    fun onImageClicked() {
        customerNotification.contactName?.also { name ->
            for (ci in ContactManager.getInstance()!!.searchContacts(name, IncludeRemoteSources.ONLY_IF_NECESSARY)) {
                DialogUtils.createPopOver().also { po ->
                    po.contentNode = ContactDetailsView(ci, programSettings)
                    if (!po.isShowing) {
                        po.show(this)
                    }
                }
            }
        }
    }
}
