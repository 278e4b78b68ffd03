/*
 * Runs a multi-step first-run setup wizard as a JavaFX controller, where one visiblePane value
 * decides which panes, header and Back/Next buttons show, and refreshPanes rebuilds all of that
 * from it. onNext and onPrev step through MACOS_GOOGLE, DESIGN, INTRODUCTION and
 * INTRODUCTION_EVENTS, with GOOGLE_LOGIN as a side step off the first pane. Leaving the first pane
 * passes the account fragment's fields to a Google, Exchange or CalDAV flow, and leaving DESIGN
 * creates a local calendar and task list when none are visible. initialize must run first so
 * resources is set, and setProgramSettings must precede onNext or onConfigureProxy, since
 * getProgramSettings asserts non-null.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SetupFirstAccountFragmentController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.ObservableEntityList
import com.prilelia.desktop.network.TaskSyncManager
import com.prilelia.desktop.view.VideoView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import java.util.Timer
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.FlowPane
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.scene.media.Media
import javafx.scene.text.Text
import kotlin.system.exitProcess
import unnamed.PrileLia

class SetupController : Initializable, ProgramSettingsAware2 {
    @FXML lateinit var paneHeaderWithLogo: Pane
    @FXML lateinit var paneMacOS: Pane
    @FXML lateinit var labelHeaderMacOS: Label
    @FXML lateinit var checkMacCalendars: CheckBox
    @FXML lateinit var checkMacReminders: CheckBox
    @FXML lateinit var checkMacContacts: CheckBox
    @FXML lateinit var paneGoogle: Pane
    @FXML lateinit var labelHeaderGoogle: Label
    /**
     * Controller of an included fragment, injected by FXMLLoader; its radio buttons, checkboxes
     * and text fields supply every account detail that onNext reads.
     */
    @FXML lateinit var setupFirstAccountFragmentController: SetupFirstAccountFragmentController
    @FXML lateinit var paneGoogleLogin: Pane

    @FXML lateinit var paneDesign: Pane
    @FXML lateinit var labelHeaderDesign: Label
    @FXML lateinit var flowPaneLayouts: FlowPane

    @FXML lateinit var buttonBack: Button
    @FXML lateinit var buttonNext: Button
    @FXML lateinit var vBoxMacOSGoogle: VBox
    @FXML lateinit var paneIntroduction: Pane
    @FXML lateinit var videoView: VideoView
    @FXML lateinit var headlineLayout: Text
    @FXML lateinit var textLayout: Text
    @FXML lateinit var paneIntroductionEvents: Pane
    @FXML lateinit var videoViewEvents: VideoView
    @FXML lateinit var headlineEvents: Text
    @FXML lateinit var textEvents: Text
    @FXML lateinit var proxySetup: Pane

    /**
     * Built here, not injected; initialize gives it flowPaneLayouts, and the controller setter
     * keeps its Controller in step with this one.
     */
    val chooseDesignController = ChooseDesignController()

    /**
     * showHeader is false only for GOOGLE_LOGIN, so during login the logo header is hidden and,
     * being unmanaged, takes no layout space.
     */
    internal enum class VisiblePane(val showHeader: Boolean) {
        MACOS_GOOGLE(true),
        DESIGN(true),
        INTRODUCTION(true),
        INTRODUCTION_EVENTS(true),
        GOOGLE_LOGIN(false)
    }

    /**
     * The wizard starts on the account pane; every navigation method changes this and then calls
     * refreshPanes.
     */
    internal var visiblePane = VisiblePane.MACOS_GOOGLE

    /**
     * Set in initialize; refreshPanes reads button labels from it, so calling refreshPanes earlier
     * throws for an uninitialized lateinit.
     */
    lateinit var resources: ResourceBundle

    var controller: Controller? = null
        set(value) {
            field = value
            chooseDesignController.setController(value)
        }

    /**
     * Derives every pane's and button's state from visiblePane alone, so it can be called again at
     * any time; only the header and introduction panes also toggle isManaged, so only they give up
     * their layout space when hidden.
     */
    fun refreshPanes() {
        paneHeaderWithLogo.isVisible = visiblePane.showHeader
        paneHeaderWithLogo.isManaged = paneHeaderWithLogo.isVisible

        // paneMacOS is never visible right now
        paneMacOS.isVisible = (visiblePane == VisiblePane.MACOS_GOOGLE) && false
        paneGoogle.isVisible = visiblePane == VisiblePane.MACOS_GOOGLE
        paneGoogleLogin.isVisible = visiblePane == VisiblePane.GOOGLE_LOGIN
        // The container is shown whenever either child is, which in practice follows paneGoogle.
        vBoxMacOSGoogle.isVisible = paneMacOS.isVisible || paneGoogle.isVisible
        paneDesign.isVisible = visiblePane == VisiblePane.DESIGN

        paneIntroduction.isVisible = visiblePane == VisiblePane.INTRODUCTION
        paneIntroduction.isManaged = paneIntroduction.isVisible
        paneIntroductionEvents.isVisible = visiblePane == VisiblePane.INTRODUCTION_EVENTS
        paneIntroductionEvents.isManaged = paneIntroductionEvents.isVisible

        when (visiblePane) {
            VisiblePane.MACOS_GOOGLE -> {
                buttonBack.isVisible = false
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
            }
            VisiblePane.DESIGN -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
            }
            VisiblePane.INTRODUCTION -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                buttonNext.text = resources.getString("next")
                // Each time INTRODUCTION is shown, the video is configured again with a new Media,
                // for example after going Back from INTRODUCTION_EVENTS and Next once more.
                videoView.configure(Media("https://www.vendor.example/desktop/videos/video_layout.m4v"), 805, resources)
                headlineLayout.text = resources.getString("setupLayoutHeadline") + " "
                textLayout.text = resources.getString("setupLayoutHelptext")
            }
            VisiblePane.INTRODUCTION_EVENTS -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = true
                // On the last step Next reads as done, and onNext then hides the window.
                buttonNext.text = resources.getString("done")
                videoViewEvents.configure(Media("https://www.vendor.example/desktop/videos/video_createevent.m4v"), 805, resources)
                headlineEvents.text = resources.getString("setupEventsHeadline") + " "
                textEvents.text = resources.getString("setupEventsHelptext")
            }
            VisiblePane.GOOGLE_LOGIN -> {
                buttonBack.isVisible = true
                buttonNext.isVisible = false
            }
        }
        // Every refresh that shows Next disables it and schedules EnableNextButtonTask on a new
        // Timer 3000 ms later; a step that calls refreshPanes twice therefore schedules two tasks.
        if (buttonNext.isVisible) {
            buttonNext.isDisable = true
            Timer().schedule(EnableNextButtonTask(this), 3000L)
        }
    }

    /**
     * Acts on the current step; GOOGLE_LOGIN falls into the empty branch because Next is hidden
     * there.
     */
    fun onNext(actionEvent: ActionEvent) {
        when (visiblePane) {
            VisiblePane.MACOS_GOOGLE -> {
                // macCalendarAccount may be null, in which case apply is skipped and
                // appleCalendars stays null; otherwise its visibility follows the calendars
                // checkbox before addAccount.
                val appleCalendars = AccountManager.getInstance(resources).macCalendarAccount?.apply {
                    isVisible = checkMacCalendars.isSelected
                    AccountManager.getInstance(resources).addAccount(this)
                    AccountManager.getInstance(resources)
                }
                // Only the first task account of type MACOS is changed; its isVisible is set in
                // place and then passed to notifyUpdated of the task account list.
                val calendarAccounts = getProgramSettings().calendarData.networkService.getAccounts()
                for (account in calendarAccounts) {
                    if (account.accountType == TasksAccount.TasksAccountType.MACOS) {
                        account.isVisible = checkMacReminders.isSelected
                        val taskSyncManager: TaskSyncManager = getProgramSettings().calendarData.networkService
                        val accounts: ObservableEntityList<TasksAccount> = taskSyncManager.getAccounts()
                        accounts.notifyUpdated(account)
                        break
                    }
                }

                val activateMacContactsIntegration = if (checkMacContacts.isSelected) { true } else { false }
                appleCalendars?.isSyncContacts = false

                // The radio buttons choose the flow: Google, then Exchange, and CalDAV when
                // neither is selected.
                if (setupFirstAccountFragmentController.radioGoogle.isSelected) {
                    val account = Account()
                    account.accountType = Account.AccountType.GOOGLE_CALENDAR

                    // Success callback for the Google login, which moves the wizard to the design
                    // step.
                    val onsuccess = { showDesignPane(this) }
                    val primaryStage = buttonNext.scene.window
                    // Built from the five Google checkboxes in the order calendars, tasks,
                    // contacts, emails, attachments; with all five cleared, no login runs and the
                    // wizard goes straight to DESIGN.
                    val emojiHandler = EmojiHandler(
                        setupFirstAccountFragmentController.checkGoogleCalendars.isSelected,
                        setupFirstAccountFragmentController.checkGoogleTasks.isSelected,
                        setupFirstAccountFragmentController.checkGoogleContacts.isSelected,
                        setupFirstAccountFragmentController.checkGoogleEmails.isSelected,
                        setupFirstAccountFragmentController.checkGoogleAttachments.isSelected)
                    if (emojiHandler.isAnyEnabled()) {
                        // The pane is emptied before a new GoogleMultiLoginController is given it,
                        // so nothing from an earlier attempt, such as one left by Back from
                        // GOOGLE_LOGIN, stays in it.
                        paneGoogleLogin.children.clear()
                        GoogleMultiLoginController(account, getProgramSettings(), onsuccess, primaryStage, emojiHandler, paneGoogleLogin)

                        visiblePane = VisiblePane.GOOGLE_LOGIN
                        refreshPanes()
                    } else {
                        // Nothing selected for Google, so no login is needed
                        visiblePane = VisiblePane.DESIGN
                        refreshPanes()
                    }
                } else if (setupFirstAccountFragmentController.radioExchange.isSelected) {
                    // A new Exchange controller is made on each click, fed the fragment's fields
                    // and saved directly with a null event; this branch does not change
                    // visiblePane, so the wizard stays on the account pane.
                    val exchange = SetupWizardExchangeAccountController(this)
                    exchange.setProgramSettings(getProgramSettings())
                    exchange.tfUsername = setupFirstAccountFragmentController.tfUsernameExchange
                    exchange.tfPassword = setupFirstAccountFragmentController.tfPasswordExchange
                    exchange.tfServerURL = setupFirstAccountFragmentController.tfServerURL
                    exchange.checkManualServer = setupFirstAccountFragmentController.checkManualServerExchange
                    exchange.createAccountListener = ExchangeLoginCallback(this)
                    exchange.onSave(null)
                } else {
                    // CalDAV reuses the fragment's own controller and registers the close action
                    // before saving, with a null event.
                    setupFirstAccountFragmentController.onCloseAction = SetupDesignPaneAction(this)
                    val setupCalDAVAccountController = setupFirstAccountFragmentController.setupCalDAVAccountController
                    setupCalDAVAccountController.setProgramSettings(getProgramSettings())
                    setupCalDAVAccountController.tfUsername = setupFirstAccountFragmentController.tfUsernameCalDAV
                    setupCalDAVAccountController.tfPassword = setupFirstAccountFragmentController.tfPasswordCalDAV
                    setupCalDAVAccountController.tfCalDAVURL = setupFirstAccountFragmentController.tfCalDAVURL
                    setupCalDAVAccountController.checkIgnoreSSLHostErrors = setupFirstAccountFragmentController.checkIgnoreSSLHostErrors
                    setupCalDAVAccountController.setCreateAccountListener(SetupAccountCreator(this))
                    setupCalDAVAccountController.onSave(null)
                }
            }
            VisiblePane.DESIGN -> {
                // Create a local account and calendar if no account is visible
                val accounts = getProgramSettings().calendarData.accounts
                // Example: Google chosen with every box cleared and no macOS calendar account
                // visible leaves no visible account, so a local account and calendar are created.
                val visibleAccounts = accounts.filter { it.isVisible }
                if (visibleAccounts.isEmpty()) {
                    val account = Account().apply {
                        name = resources.getString("local")
                        accountType = Account.AccountType.LOCAL_CALENDAR
                    }.also {
                        // addAccount runs inside also, before the Calendar below reads account.pk
                        // into fkAccount.
                        AccountManager.getInstance(resources).addAccount(it)
                    }

                    // Calendar
                    Calendar().apply {
                        name = resources.getString("local")
                        calendarType = Calendar.CalendarType.LOCAL
                        downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
                        accesslevel = Calendar.Accesslevel.OWNER
                        fkAccount = account.pk
                    }.let {
                        getProgramSettings().calendarData.addCalendar(it)
                    }
                }
                val taskAccounts = getProgramSettings().calendarData.networkService.getAccounts()
                val visibleTaskAccounts = taskAccounts.filter { it.isVisible }
                // Task lists get the same treatment: with no visible task account, a local task
                // list is added.
                if (visibleTaskAccounts.isEmpty()) {
                    AppUtils.addLocalTaskList(getProgramSettings())
                }

                // Skipped when no Controller has been set.
                controller?.modularLayout?.saveLayoutIntoDatabase()

                // Reads the Google emails checkbox even when Exchange or CalDAV was chosen.
                if (setupFirstAccountFragmentController.checkGoogleEmails.isSelected) {
                    controller?.onSyncEmails(true)
                }

                // Show the introduction
                visiblePane = VisiblePane.INTRODUCTION
                refreshPanes()
            }
            VisiblePane.INTRODUCTION -> {
                visiblePane = VisiblePane.INTRODUCTION_EVENTS
                refreshPanes()
            }
            VisiblePane.INTRODUCTION_EVENTS -> {
                // Hiding the window ends the wizard; the shared refreshPanes below still runs
                // afterwards.
                buttonNext.scene.window.hide()
            }
            else -> {}
        }
        // Runs after every branch, including those that already refreshed.
        refreshPanes()
    }

    /**
     * MACOS_GOOGLE has no branch because its Back button is hidden; Back from GOOGLE_LOGIN returns
     * to the account pane.
     */
    fun onPrev(actionEvent: ActionEvent) {
        when (visiblePane) {
            VisiblePane.DESIGN -> {
                visiblePane = VisiblePane.MACOS_GOOGLE
            }
            VisiblePane.INTRODUCTION -> {
                visiblePane = VisiblePane.DESIGN
            }
            VisiblePane.INTRODUCTION_EVENTS -> {
                visiblePane = VisiblePane.INTRODUCTION
            }
            VisiblePane.GOOGLE_LOGIN -> {
                visiblePane = VisiblePane.MACOS_GOOGLE
            }
            else -> {}
        }
        refreshPanes()
    }

    /**
     * Null until setProgramSettings is called.
     */
    private var programSettings: LayoutContext? = null

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.programSettings = programSettings
        // The fragment receives the same context so its account controllers can use it.
        setupFirstAccountFragmentController.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): LayoutContext {
        // Throws NullPointerException if setProgramSettings has not been called yet.
        return programSettings!!
    }

    fun onConfigureProxy() {
        DialogUtils.openDialog("Proxy", "/com/prilelia/desktop/controller/proxysetup.fxml", getProgramSettings(), true)
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Asserts that FXMLLoader passed a bundle; without one, loading fails here.
        this.resources = resources!!

        refreshPanes()

        // Determine the visibility of the proxy setup in the background
        Thread { updateProxyVisibility(this) }.start()

        // The design chooser gets its FlowPane before its initialize, with the same location and
        // bundle.
        chooseDesignController.flowPaneLayouts = flowPaneLayouts
        chooseDesignController.initialize(location, resources)

        // Stop the application right after initialization when requested
        if (PrileLia.runTests) {
            // When PrileLia.runTests is set, the JVM exits with status 5 once the wizard has
            // initialized.
            exitProcess(5)
        }
    }

    /**
     * Started on a plain Thread from initialize so the connectivity check runs off the FX thread;
     * Platform.runLater applies the result because scene nodes may only be changed on the JavaFX
     * Application Thread, and the proxy pane shows only when no internet is found.
     */
    private fun updateProxyVisibility(setupController: SetupController) {
        val internetAvailable = AppUtils.isInternetAvailable()
        Platform.runLater { setupController.proxySetup.isVisible = !internetAvailable }
    }

    /**
     * Takes the controller as a parameter so the Google success lambda can move that wizard to
     * DESIGN and refresh it.
     */
    private fun showDesignPane(setupController: SetupController) {
        setupController.visiblePane = VisiblePane.DESIGN
        setupController.refreshPanes()
    }
}
