package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.custom.BaseControl
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

/**
 * Show a [Contact] or an [Attendee].
 */
class ContactView : BaseControl {
    /**
     * Contact.
     */
    var contact: Contact? = null
        private set
    /**
     * Attendee.
     */
    private var attendee: Attendee? = null
    /**
     * Contact name.
     */
    @FXML
    lateinit var labelName: Label
    /**
     * Contact mail address.
     */
    @FXML
    lateinit var labelEmail: Label
    /**
     * Contact`s status.
     */
    @FXML
    lateinit var labelStatus: Label
    /**
     * Image of the contact.
     */
    @FXML
    lateinit var imageContact: ImageView

    override fun getXMLFilename(): String = "/com/prilelia/desktop/controller/contactview.fxml"

    val email: String?
        get() = attendee?.email

    /**
     * Init the contact from an [Attendee].
     *
     * @param attendee Attendee
     */
    constructor(attendee: Attendee, resourceBundle: ResourceBundle) : super(resourceBundle) {
        this.attendee = attendee
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the
        // preferred height.
        minHeight = Double.NEGATIVE_INFINITY
        val email = attendee.email
        labelName.text = email
        labelEmail.isVisible = false
        labelEmail.isManaged = false
        imageContact.image = ContactManager.getUnknownPersonImage()
        // Circular clip centred in the image: with fitWidth 40 the radius is 20 and the centre x
        // is 20.
        imageContact.clip = Circle(imageContact.fitWidth / 2, imageContact.fitHeight / 2, imageContact.fitWidth / 2)

        // A null status counts as NONE, which keeps the default text color.
        val status = attendee.status ?: Attendee.StatusType.NONE
        when (status) {
            Attendee.StatusType.ACCEPTED -> labelStatus.textFill = Color.GREEN
            Attendee.StatusType.TENTATIVE -> labelStatus.textFill = Color.ORANGE
            Attendee.StatusType.DECLINED -> labelStatus.textFill = Color.RED
            else -> {
            }
        }
        labelStatus.text = status.getLabel(resourceBundle)

        // The email lookup runs on the thread pool, and only the display update returns to the FX
        // thread.
        CalendarDataManager.threadPool.execute(Runnable {
            loadContactByEmail(this, email)
        })
    }

    /**
     * Init the contact from a [Contact].
     *
     * @param contact Contact
     */
    constructor(contact: Contact, resourceBundle: ResourceBundle) : super(resourceBundle) {
        minHeight = Double.NEGATIVE_INFINITY
        this.contact = contact
        // Contact-based views have no status, so the label takes no layout space.
        labelStatus.isManaged = false
        labelStatus.isVisible = false
        // Passing null shows the contact's first stored email, if any.
        updateContactDisplay(null)
    }

    /**
     * Init the contact only by using the linked name.
     *
     * @param linkedName    String
     * @param layoutContext layout context
     */
    constructor(linkedName: String, layoutContext: LayoutContext) : super(layoutContext.bundle) {
        minHeight = Double.NEGATIVE_INFINITY
        labelName.text = linkedName
    }

    /**
     * Refresh the display info of an image, email and the name.
     *
     * @param email attendee
     */
    private fun updateContactDisplay(email: String?) {
        // Nothing happens when no contact is set, as in the linked-name constructor.
        contact?.let { con ->
            labelName.text = con.displayName
            // Set the linked email
            (email ?: ContactManager.getInstance()!!.getEmailsForContact(con).let { list ->
                if (list.size > 0) list[0].address else null
            })?.let { em ->
                labelEmail.isVisible = true
                labelEmail.isManaged = true
                labelEmail.text = em
            } ?: run {
                // Without any email the label is hidden and takes no layout space.
                labelEmail.isVisible = false
                labelEmail.isManaged = false
            }
            // Load the image
            imageContact.image = ContactManager.getContactImage(con)
                    ?: ContactManager.getUnknownPersonImage()
            imageContact.clip = Circle(imageContact.fitWidth / 2, imageContact.fitHeight / 2, imageContact.fitWidth / 2)
        }
    }

    /**
     * Load the contact from a mail address.
     *
     * @param contactView is a [ContactView]
     * @param email       contact mail address
     */
    private fun loadContactByEmail(contactView: ContactView, email: String) {
        contactView.contact = ContactManager.getInstance()!!.findContactByEmail(email)?.contact
        // When no contact matches, the email stays shown as the name.
        contactView.contact?.let {
            Platform.runLater { contactView.updateContactDisplay(email) }
        }
    }
}
