/*
 * Collects which Google services to connect from the checkboxes of the embedded
 * SetupGoogleFragmentController and starts GoogleMultiLoginController for a new GOOGLE_CALENDAR
 * account. Both buttons hide the window first. onNext then wraps the five selections in an
 * EmojiHandler and starts the login only when at least one of them is ticked.
 * runAfterAccountCreated, set by the caller, is run through the Runnable handed to
 * GoogleMultiLoginController.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SetupGoogleFragmentController
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label

class SetupGoogleAccountController : ProgramSettingsAware2, Initializable {
    val programSettings: LayoutContext
        get() = settingsHolder.programSettings
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var labelHeaderGoogle: Label

    /**
     * Injected by FXML from the included fragment; onNext reads its five checkboxes.
     */
    @FXML
    lateinit var setupGoogleFragmentController: SetupGoogleFragmentController

    @FXML
    lateinit var buttonBack: Button

    @FXML
    lateinit var buttonNext: Button

    /**
     * Optional; it is read when the login invokes its Runnable, so it must be set before then, and
     * a null value is simply skipped.
     */
    var runAfterAccountCreated: Runnable? = null
    override fun setProgramSettings(programSettings: LayoutContext) {
        settingsHolder.programSettings = programSettings
    }

    override fun initialize(location: URL?, resources: ResourceBundle) {
    }


    fun onPrev(actionEvent: ActionEvent) {
        labelHeaderGoogle.scene.window.hide()
    }

    fun onNext(actionEvent: ActionEvent) {
        // The window is hidden before the selection check, so with nothing ticked the dialog just
        // closes and no account is created.
        labelHeaderGoogle.scene.window.hide()

        val account = Account()
        account.accountType = Account.AccountType.GOOGLE_CALENDAR

        val emojiHandler = EmojiHandler(
                calendars = setupGoogleFragmentController.checkGoogleCalendars.isSelected,
                tasks = setupGoogleFragmentController.checkGoogleTasks.isSelected,
                contacts = setupGoogleFragmentController.checkGoogleContacts.isSelected,
                email = setupGoogleFragmentController.checkGoogleEmails.isSelected,
                googleDrive = setupGoogleFragmentController.checkGoogleAttachments.isSelected
        )

        if (emojiHandler.isAnyEnabled()) {

            // The constructor call alone starts the flow and the object is not kept; the owner
            // window passed here is the one that was just hidden.
            GoogleMultiLoginController(account, programSettings,Runnable {
                runCallback(this@SetupGoogleAccountController)
            }, buttonNext.scene.window,
                emojiHandler,
                null
                )
        }
    }

    companion object {

        /**
         * Reads the field at call time, so a value assigned after onNext but before the callback
         * fires is still used.
         */
        private fun runCallback(controller: SetupGoogleAccountController) {
            if (controller.runAfterAccountCreated != null) {

                controller.runAfterAccountCreated!!.run()
            }
        }
    }
}
