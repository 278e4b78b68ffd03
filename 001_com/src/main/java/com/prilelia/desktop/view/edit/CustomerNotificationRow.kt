/*
 * Edits one customer notification in a JavaFX row. The init block copies the reminder's values
 * into the @FXML fields, so those lateinit fields must already be injected when it runs or they
 * throw. It also sets up the time-range box, a contact picker and a history button.
 * getCustomerNotification writes the edited text back into the same reminder object and returns
 * it.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.BaseControlVBox
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.collections.FXCollections
import javafx.fxml.FXML
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField
import javafx.scene.image.ImageView
import java.util.ResourceBundle

class CustomerNotificationRow (val reminder: CustomerNotification, event: Event, calendarData: CalendarDataManager, resources: ResourceBundle, programSettings: LayoutContext) : BaseControlVBox(programSettings.bundle) {
    @FXML
    lateinit var tfReminderMinutes: TextField
    @FXML
    lateinit var comboBoxTimeRange: ComboBox<Utils.Timerange>
    @FXML
    lateinit var tfPhone: TextField
    @FXML
    lateinit var tfMessage: TextField
    @FXML
    lateinit var imageViewContact: ImageView

    private val contactPicker: ContactPickerButton

    init {
        // A photo is looked up only when a contact name is stored, using that name together with
        // the receiver number.
        reminder.contactName?.let { imageViewContact.image = ContactManager.getInstance()!!.getContactPhoto(it, reminder.receiver) }
        DialogUtils.styleImage(imageViewContact)

        tfPhone.text = reminder.receiver
        tfReminderMinutes.text = reminder.minutes.toString()
        tfMessage.text = reminder.message

        val timeranges = listOf(
            Utils.Timerange.MINUTES,
            Utils.Timerange.HOURS,
            Utils.Timerange.DAYS,
            Utils.Timerange.WEEKS)

        comboBoxTimeRange.items = FXCollections.observableList(timeranges)
        val factory = Utils.timerangeCellFactory(resources)
        comboBoxTimeRange.cellFactory = factory
        // The button cell comes from the same factory, so the selected value renders like the list
        // entries.
        comboBoxTimeRange.buttonCell = factory.call(null)
        // The box always starts at MINUTES, so the stored minutes shown above are read as minutes:
        // a stored 120 appears as "120" with Minutes.
        comboBoxTimeRange.value = Utils.Timerange.MINUTES

        // A null contact does nothing. With no numbers, tfPhone stays unchanged, but the image and
        // contact name are still updated.
        contactPicker = ContactPickerButton(tfPhone, programSettings) { contact ->
            contact?.let { contact1 ->
                val phonenumbers = ContactManager.getInstance()!!.phoneNumbers.getForContact(contact1)
                if (phonenumbers.size > 1) {
                    // Several numbers: let the user pick one
                    val choiceListener = OptionSelectionListener { phoneNumberListener(phonenumbers, it) }
                    // The dialog lists the numbers in list order, so the chosen index maps
                    // straight back into phonenumbers.
                    DialogUtils.showOptionDialog(choiceListener, *phonenumbers.map { it.text }.toTypedArray())
                } else if (phonenumbers.size == 1){
                    tfPhone.text = phonenumbers[0].text
                }
                imageViewContact.image = ContactManager.getContactImage(contact1)
                reminder.contactName = contact1.displayName
            }
        }

        HistoryButton(tfMessage, 9, resources)
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/customernotificationrow.fxml"
    }

    fun onImageClicked(){
        contactPicker.showContactDialog()
    }

    fun getCustomerNotification(): CustomerNotification {
        reminder.receiver = tfPhone.text
        // The typed amount is scaled by the chosen unit: "2" with HOURS stores 2 times the HOURS
        // minutesFactor. Blank or non-numeric text leaves minutes unchanged.
        tfReminderMinutes.text.trim().toIntOrNull()?.let { reminder.minutes = it * comboBoxTimeRange.value.minutesFactor }
        reminder.message = tfMessage.text
        PropertyUtils.startBackgroundTask(9, reminder.message)
        // This is the constructor's instance, changed in place rather than copied.
        return reminder
    }

    private fun phoneNumberListener(phonenumbers: List<ContactPhoneNumber>, i: Int) {
        tfPhone.text = phonenumbers[i].text
    }
}
