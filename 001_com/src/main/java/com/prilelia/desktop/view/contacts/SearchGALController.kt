/*
 * Drives the contact search screen. The search action runs ContactManager.collectMatchingContacts
 * on an IO thread and puts the found ContactDetails into the list on the FX thread. Each selection
 * in the list is passed to contactSelectedListener, and a progress indicator is visible while a
 * search runs.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.edit.ContactSelectionListener
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextField
import javafx.util.Callback

/**
 * Controller of the search contact screen.
 */
class SearchGALController : Initializable {

    @FXML
    lateinit var listViewContacts: ListView<ContactDetails>

    @FXML
    lateinit var buttonSearch: Button

    @FXML
    lateinit var textFieldSearch: TextField

    @FXML
    lateinit var progressIndicatorContacts: ProgressIndicator

    /**
     * Must be set before the user selects a row; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contactSelectedListener: ContactSelectionListener<ContactDetails>

    override fun initialize(location: URL?, resources: ResourceBundle?) {


        // newValue is null when the selection is cleared, so only real selections reach the
        // listener.
        listViewContacts.selectionModel.selectedItemProperty().addListener { observable, oldValue, newValue ->
            if (newValue != null) contactSelectedListener.contactSelected(newValue)
        }

        // Custom cells for the contact list
        listViewContacts.cellFactory = Callback { ContactListCell() }

        textFieldSearch.requestFocus()
    }

    fun onSearch(actionEvent: ActionEvent?) {
        progressIndicatorContacts.isVisible = true
        // Search on an IO thread, then update the UI on the FX thread
        Single
                .fromCallable {
                    val foundContacts = ArrayList<ContactDetails>()
                    // The call adds its matches to foundContacts, which is then returned as the
                    // single value.
                    ContactManager.getInstance()!!.collectMatchingContacts(textFieldSearch.text, ContactCollector(), foundContacts)
                    return@fromCallable foundContacts
                }
                .subscribeOn(Schedulers.io())
                .observeOn(JavaFxScheduler.platform())
                .subscribe { t1, t2 ->
                    if (t1 != null)
                        listViewContacts.items.setAll(t1)
                    progressIndicatorContacts.isVisible = false
                }
    }
}
