/*
 * Runs the main window as a JavaFX controller. initialize wires the shared CalendarDataManager and
 * CalendarActionsManager, and the LayoutContext objects built by createProgramSettings, into the
 * modular layout, the view toggle buttons, reminders, push and local sync, license checks and
 * preference listeners. The view buttons and the on...View handlers all lead to
 * switchToCalendarView, which puts one view into calendarviewpane, wires it to startDate and the
 * selected day, and stores the choice in "startviewcurrent" for the next start. Sync actions share
 * one SyncMultiWindow, add a progress view per area and do their work on background threads. The
 * companion holds process-wide state such as the primary stage, pending open requests, the local
 * sync server and closeApp.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.settings.SettingsController
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.TimerScheduler
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.CalendarActionsManager.SettingsType
import com.prilelia.desktop.foundation.ChangeObserver2
import com.prilelia.desktop.foundation.CalendarViewTypes
import com.prilelia.desktop.foundation.WeakChangeObserver
import com.prilelia.desktop.foundation.ViewLifecycle
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.MailAuthException
import com.prilelia.desktop.foundation.NotifyingObjectProperty
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.ResultSupplier
import com.prilelia.desktop.foundation.SettingsTransfer
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.Debouncer
import com.prilelia.desktop.foundation.LabeledPart
import com.prilelia.desktop.foundation.UiHelper
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.AppWindows
import com.prilelia.desktop.model.NotificationsManager.ChangeType
import com.prilelia.desktop.model.TokenRefreshException
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Account.AccountType
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.ModularLayout
import com.prilelia.desktop.model.db.ModularLayoutNode
import com.prilelia.desktop.model.db.ModularLayoutStack
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.FloatingEventsMover
import com.prilelia.desktop.network.GoogleCredentials.KeyVersion
import com.prilelia.desktop.network.GoogleTokenClient
import com.prilelia.desktop.network.NewEventData
import com.prilelia.desktop.network.ProxySettings
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.analytics.Analytics
import com.prilelia.desktop.network.calengooserver.AccountPages
import com.prilelia.desktop.network.calengooserver.LicenseServerManager
import com.prilelia.desktop.network.calengooserver.LicenseServerManager.LicenseState
import com.prilelia.desktop.network.calengooserver.LicenseStatus
import com.prilelia.desktop.network.calengooserver.LocalSyncServer
import com.prilelia.desktop.network.contacts.CardDavContactsSync
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactsSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.PropertyUtils.EditListDefaultAlldayList
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.persistency.macos.MacOSChangeListener
import com.prilelia.desktop.view.AppTrayIcon
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.CalendarView.Direction
import com.prilelia.desktop.view.DetailPaneView
import com.prilelia.desktop.view.MainCalendarView
import com.prilelia.desktop.view.NonWeightedSplitPane
import com.prilelia.desktop.view.SingleAgendaFloatingView
import com.prilelia.desktop.view.SingleMonthFloatingView
import com.prilelia.desktop.view.SingleMonthView
import com.prilelia.desktop.view.SyncMultiWindow
import com.prilelia.desktop.view.WebviewModule
import com.prilelia.desktop.view.agenda.AgendaView
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay
import com.prilelia.desktop.view.calendars.TreeCalendarView
import com.prilelia.desktop.view.calendarselectionbar.CalendarSelectionBar
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import com.prilelia.desktop.view.day.DayView
import com.prilelia.desktop.view.evernote.EvernoteListView
import com.prilelia.desktop.view.fxml.ButtonAdaptive
import com.prilelia.desktop.view.fxml.HBoxAdaptive
import com.prilelia.desktop.view.fxml.ToggleButtonAdaptive
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.EmailView.DisplayMode
import com.prilelia.desktop.view.mails.MailComposerHelper
import com.prilelia.desktop.view.mails.MailFolderTreeView
import com.prilelia.desktop.view.mails.MailListView
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.desktop.view.modularlayout.ModuleLeaf
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.month.MonthView
import com.prilelia.desktop.view.monthcolumns.YearMonthColumnsView
import com.prilelia.desktop.view.search.SearchView
import com.prilelia.desktop.view.tasks.ModuleTaskView
import com.prilelia.desktop.view.tasks.SyncTasksProgressView
import com.prilelia.desktop.view.tasks.TaskView
import com.prilelia.desktop.view.templates.TemplatesTreeViewController
import com.prilelia.desktop.view.week.WeekView
import com.prilelia.desktop.view.weekboxes.MultiWeekViewBoxes
import com.prilelia.desktop.view.weekboxes.WeekViewBoxes
import com.prilelia.desktop.view.weekboxes.WeekViewVerticalScrolling
import com.prilelia.desktop.view.year.YearView
import com.prilelia.push.PushClient
import com.prilelia.push.MessageListener
import app.content.UiUtils
import io.reactivex.Single
import io.reactivex.functions.BiConsumer
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URL
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.function.Consumer
import java.util.function.Function
import java.util.logging.Logger
import java.util.stream.Collectors
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.collections.transformation.FilteredList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.print.PageOrientation
import javafx.print.Paper
import javafx.print.Printer
import javafx.print.PrinterJob
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.TextField
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.control.ToolBar
import javafx.scene.control.Tooltip
import javafx.scene.control.TreeView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.media.Media
import javafx.scene.media.MediaException
import javafx.scene.media.MediaPlayer
import javafx.stage.FileChooser
import javafx.stage.FileChooser.ExtensionFilter
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.stage.WindowEvent
import javax.mail.MessagingException
import javax.net.ssl.SSLHandshakeException
import org.apache.commons.lang.StringUtils
import org.apache.http.client.utils.URIBuilder
import org.apache.http.message.BasicNameValuePair
import org.codehaus.jackson.JsonNode
import unnamed.PrileLiaHelper

/**
 * As an Initializable, it receives initialize(location, bundle) from FXMLLoader. Most methods
 * dereference calendarData, resourceBundle and the control fields with !!, so they need initialize
 * to have run and the controls to be set.
 */
class Controller : Initializable {
    /**
     * Held in a field for the life of the controller, because the change log is given only the
     * WeakChangeObserver wrapper around it in initialize.
     */
    private val calendarChangeObserver: ChangeObserver2 = ControllerChangedListener(this)

    @JvmField
    var tfSearch: TextField? = null

    @JvmField
    var calendarViewsGroup: ToggleGroup = ToggleGroup()

    @JvmField
    var calendarviewpane: AnchorPane? = null

    @JvmField
    var calendarData: CalendarDataManager? = null

    @JvmField
    var treeCalendars: TreeView<*>? = null

    @JvmField
    var detailPane: DetailPaneView? = null

    @JvmField
    var emailsListPane: Pane? = null

    /**
     * The first date the calendar views display. initialize sets it to calendarData.adjustDate of
     * now and adds a listener that refreshes the date display on every change. Every view, the
     * floating windows and the jump-to dialog get this same property object, so moving it moves
     * all of them.
     */
    @JvmField
    var startDate: ObjectProperty<Date> = NotifyingObjectProperty()

    /**
     * switchToCalendarView clears this list and adds the new view, so after a switch it holds one
     * view. onNext, onPrev, onNewEvent and onNewTask act on index 0 only. onNewEvent and onNewTask
     * index it directly, so they need at least one view to have been shown.
     */
    @JvmField
    var currentlyVisibleCalendarViews: MutableList<CalendarView> = ArrayList<CalendarView>()

    @JvmField
    var mainsplitpane: NonWeightedSplitPane? = null

    @JvmField
    var progressSync: ProgressIndicator? = null

    @JvmField
    var hBoxCalendarViewButtons: HBoxAdaptive? = null

    /**
     * Filled by createViewButton in the order day, days, week, month, agenda, year, then tasks and
     * email when present. showCalendarView picks buttons by index (0 to 5), so that order must not
     * change.
     */
    @JvmField
    var calendarViewButtons: MutableList<ToggleButton> = ArrayList<ToggleButton>()

    @JvmField
    var buttonSplitSync: SplitMenuButton? = null

    @JvmField
    var buttonSyncTasks: MenuItem? = null

    @JvmField
    var gridpane: GridPane? = null

    @JvmField
    var anchorPaneContacts: AnchorPane? = null

    @JvmField
    var buttonEditLayout: ButtonAdaptive? = null

    @JvmField
    var modularLayout: ModularLayoutView? = null

    @JvmField
    var toolbarEditLayout: ToolBar? = null

    @JvmField
    var toolbarMain: ToolBar? = null

    @JvmField
    var buttonNewEvent: Button? = null

    @JvmField
    var buttonNewTask: Button? = null

    @JvmField
    var buttonQuickAdd: Button? = null

    @JvmField
    var fileMenu: Menu? = null

    @JvmField
    var buttonConnectedDevices: Button? = null

    @JvmField
    var menuItemDays: MenuItem? = null

    @JvmField
    var menuItemImportLicense: MenuItem? = null
    /**
     * Registered for the "landdays" key in setupCalendarViewButtons, so changing the day count
     * relabels the days button and its menu item.
     */
    private val startupAction = Redrawable { this.updateDaysButtonLabel() }

    @JvmField
    var buttonBuy: Button? = null
    var selectedMail: SimpleObjectProperty<MailThread2> =
        SimpleObjectProperty<MailThread2>()
    /**
     * Weak references, so a registered list view can still be collected. updateEmails skips
     * entries whose view is gone but does not remove them from the set.
     */
    val mailListViews: MutableSet<WeakReference<MailListView>> = HashSet<WeakReference<MailListView>>()

    /**
     * Filled by checkLicense with the formatted license title. setupScene copies it onto the stage
     * that holds the scene.
     */
    @JvmField
    var mainWindowTitle: String = ""

    /**
     * A single actions object shared by every view that switchToCalendarView creates and by every
     * LayoutContext built in createProgramSettings. Selection and colors set through it are
     * therefore seen by all views.
     */
    @JvmField
    var calendarActionsManager: CalendarActionsManager = CalendarActionsImpl(this)

    @JvmField
    var resourceBundle: ResourceBundle? = null

    /**
     * Scheduled once in initialize on a daemon timer. Its delay is the time calendarData reports
     * until the next day boundary from today's start.
     */
    @JvmField
    var refreshTask: TimerTask? = RefreshTask(this, 0)
    /**
     * Read by the toggle-group listener added in initialize. While true, a deselected view button
     * is reselected. onSearch clears it so all buttons can stay off while a search is shown, and
     * every on...View handler sets it again.
     */
    private var selectionSyncEnabled = true

    @JvmField
    var dayButton: ToggleButton? = null

    @JvmField
    var weekButton: ToggleButtonAdaptive? = null

    @JvmField
    var weekBoxesButton: ToggleButton? = null

    @JvmField
    var monthButton: ToggleButton? = null

    @JvmField
    var agendaButton: ToggleButton? = null
    private var yearButton: ToggleButton? = null

    @JvmField
    var tasksButton: ToggleButton? = null

    @JvmField
    var emailButton: ToggleButton? = null

    @JvmField
    var reminderManager: ReminderScheduler? = null

    @JvmField
    var reminderStage: Stage? = null

    @JvmField
    var notificationList: NotificationListController? = null
    private var pageRefreshAction: Redrawable? = null
    private var autoSyncScheduler: AutoSyncTask? = null
    /**
     * Run when one of the task display keys registered in initialize changes; it resets the tasks
     * network service.
     */
    private val refreshTasksAction = Redrawable { calendarData!!.getNetworkService().reset() }
    /**
     * Public so other classes can trigger a plain redraw. Registered in initialize for the display
     * keys that change how events look but not which data is loaded.
     */
    @JvmField
    val refreshCalendarAction = Redrawable { calendarData!!.notifyDaysChanged() }
    /**
     * Clears the cache before notifying, so views reload with "displayage" applied instead of
     * reusing cached data.
     */
    private val refreshDataAction = Redrawable {
        calendarData!!.clearCache()
        calendarData!!.notifyDaysChanged()
    }
    /**
     * For each visible year-style view, posts onYearView to the FX thread. onYearView rebuilds the
     * view, so a change to the year style or column count takes effect without leaving the view.
     */
    private val refreshYearViewAction = Redrawable {
        currentlyVisibleCalendarViews.filter { it is YearView || it is YearMonthColumnsView }
                .forEach { Platform.runLater { onYearView(yearButton) } }
    }
    /**
     * Copies the list first, because onWeekViewBoxes calls switchToCalendarView, which clears and
     * refills currentlyVisibleCalendarViews while the loop is still running.
     */
    private val refreshWeekViewAction = Redrawable {
        val currentCalendarViews = ArrayList<CalendarView>(currentlyVisibleCalendarViews)
        currentCalendarViews
                .filter { it is WeekViewBoxes || it is WeekViewVerticalScrolling || it is MultiWeekViewBoxes }
                .forEach { onWeekViewBoxes(weekBoxesButton) }
    }
    /**
     * Registered for the overdue and due-time reminder keys once reminders are set up. It
     * reschedules the reminder check against calendarData.
     */
    private var reminderRefreshAction = Redrawable { reminderManager!!.scheduleCheck(calendarData) }
    private var detailWindow: Stage? = null
    /**
     * Passed to the accounts list through a WeakListChangeListener, so this field keeps the
     * listener reachable. Any change to the task accounts rebuilds the view buttons, which adds or
     * drops the tasks button.
     */
    private val tasksAccountListener =
        ListChangeListener<TasksAccount> { this.setupCalendarViewButtons(resourceBundle!!) }
    /**
     * Same pattern as tasksAccountListener, but for the mail account store; it decides whether the
     * email button exists.
     */
    private val mailAccountListener = ListChangeListener<MailAccount> {
        this.setupCalendarViewButtons(
            resourceBundle!!
        )
    }
    private var monthFloatWindowAction: Redrawable? = null
    private var agendaFloatWindowAction: Redrawable? = null
    private val macosAccountListener: MacOSChangeListener = MacOsCalendarDataListener(this)
    private var newEventNavigator: NewEventNavigator? = null
    /**
     * Held here because the accounts list receives it only inside a WeakListChangeListener. It
     * pushes the current account list to the local sync server on every change.
     */
    private var accountListener: ListChangeListener<Account>? = null
    /**
     * Push messages hand their sync request to syncThrottle.debounce instead of starting a sync
     * directly, so a burst of pushes is throttled.
     */
    private val syncThrottle = Debouncer(20000L, true)
    /** Held here: PropertyUtils keeps its preference properties only weakly. */
    private var pushSyncPreference: BooleanProperty? = null
    /**
     * Kept as a field so the "useproxy" preference property and its listener stay reachable. The
     * listener reconfigures the proxy on every change.
     */
    private var proxyPreference: BooleanProperty? = null
    private var jumpToDialog: JumpToDialog? = null
    private var settingsStage: Stage? = null
    /**
     * Maps the string of the account pk followed by the username to one ExchangeContactSync each.
     * It is a synchronized map, and getExchangeContactSyncManager also locks on it so that check
     * and insert happen together.
     */
    private val exchangeContactSyncManagers =
        Collections.synchronizedMap(HashMap<String, ExchangeContactSync>())
    private var syncWindow: SyncMultiWindow? = null
    private var syncStage: Stage? = null

    @JvmField
    var syncManager: SyncController? = null

    /**
     * Called from the iconified listener in initialize when the window goes from iconified to
     * shown. With "todayonresume" on (default false), it jumps back to today.
     */
    fun onWindowRestored() {
        if (PropertyUtils.getBooleanPropertyOrDefault("todayonresume", false)) {
            this.onToday(null)
        }
    }

    // Handles a mailto link or a file the application was asked to open.
    fun handleOpenRequests() {
        // Only a mailto URL opens the composer, with the query's subject and body. Any other
        // scheme is ignored, but openURL is still cleared, so each request is handled at most
        // once.
        try {
            if (openURL != null) {
                val u = URI.create(openURL)
                if (u.scheme.equals("mailto")) {
                    val url = u.toURL()
                    val parameters = ContactTextUtils.parseUrlQuery(url.query)
                    Platform.runLater {
                        MailComposerHelper.openNewMail(
                            null,
                            this.createProgramSettings(),
                            url.path,
                            parameters["subject"] as String?,
                            parameters["body"] as String?
                        )
                    }
                }
                openURL = null
            }
            // A file that does not exist, or whose name ends in neither .ics nor .eml, is dropped
            // without a message, and openFile is cleared either way.
            if (openFile != null) {
                val file = File(openFile)
                if (file.exists()) {
                    if (file.name.endsWith(".ics")) {
                        Platform.runLater {
                            // Opens the ICS import dialog and shows the file path in its label.
                            // The dialog itself performs the import.
                            DialogUtils.openDialog<Any>(
                                this.resourceBundle!!.getString("importics"),
                                "/com/prilelia/desktop/controller/icsimport.fxml", createProgramSettings(), { controller ->
                                    val importController =
                                        controller as ICSImportController
                                    importController.labelFile.text = file.toString()
                                }, true
                            )
                        }
                    }
                    if (file.name.endsWith(".eml")) {
                        Platform.runLater { EmlFileImporter.importEmlFile(file, this.calendarActionsManager) }
                    }
                }
                openFile = null
            }
        } catch (e: Exception) {
            // Any failure, such as a malformed URI in openURL, is printed and shown in an error
            // dialog rather than thrown to the caller.
            e.printStackTrace()
            DialogUtils.showError(e)
        }
    }

    fun setupScene(scene: Scene) {
        // Page Up and Page Down step the first visible view, Escape clears the event selection,
        // and Shift+Meta+S focuses the search field. All are added on a later FX pulse, together
        // with the window title.
        Platform.runLater {
            val acc = scene.accelerators
            acc[KeyCodeCombination(KeyCode.PAGE_UP)] = Runnable { this.onPrev(null) }
            acc[KeyCodeCombination(KeyCode.PAGE_DOWN)] = Runnable { this.onNext(null) }
            acc[KeyCodeCombination(KeyCode.ESCAPE)] = Runnable { calendarActionsManager.selectEvent(null as SimpleEvent?) }
            scene.accelerators[KeyCodeCombination(
                KeyCode.S,
                KeyCombination.SHIFT_DOWN,
                KeyCombination.META_DOWN
            )] = Runnable { this.tfSearch!!.requestFocus() }
            if (mainWindowTitle != null) {
                val stage = scene.getWindow() as Stage
                stage.title = mainWindowTitle
            }
        }
    }

    /**
     * The order of steps matters. resourceBundle and calendarData must be set before any
     * createProgramSettings call. createSyncManager must run before the reminder thread and the
     * startup sync use syncManager. setupModularLayout must build calendarviewpane before
     * setupCalendarViewButtons and showCalendarView, which need the buttons and the pane.
     */
    override fun initialize(location: URL?, f: ResourceBundle) {
        this.resourceBundle = f
        calendarData = CalendarDataManager.getInstance(f, calendarActionsManager)
        SettingsInitializer.init(createProgramSettings())

        calendarData!!.layoutView = modularLayout
        calendarData!!.updateCalendarSelectionState()

        MailManager.setResourceBundle(f)
        MailManager.setProgramSettings(createProgramSettings())
        createContactSyncManager()
        menuItemImportLicense!!.setVisible(!LicenseServerManager.isLicenseImportDisabled())

        // Statistics
        run {
            // The memory event below carries the total physical memory in megabytes as its value,
            // with fixed category, action and label strings.
            Analytics.send(arrayListOf(
                BasicNameValuePair("t", "pageview"),
                BasicNameValuePair("dh", "stats.vendor.example"),
                BasicNameValuePair("dp", "/controller")
            ))
            val value = Utils.getTotalPhysicalMemoryMb().toString()
            val label = "memory"
            val action = "status"
            val category = "system"
            val parameters =
                arrayListOf(BasicNameValuePair("t", "event"),
                    BasicNameValuePair("ec", category),
                    BasicNameValuePair("ea", action))
            parameters.add(BasicNameValuePair("el", label))
            parameters.add(BasicNameValuePair("ev", value))
            Analytics.send(parameters)
        }

        // Settings that cause refresh
        pageRefreshAction = Redrawable { this.updateStyle() }
        // pageRefreshAction rebuilds the inline style of gridpane. It is registered both for these
        // color and font keys and as a general redrawable, and it also runs once on the next FX
        // pulse.
        PropertyUtils.registerRedrawableForKeys(
            pageRefreshAction, "colordaydatetoday", "agendawidgeta5datecolortoday",
            "taskscolorfontoverdue", "taskscolorfontoverduecolored",
            "colorbackgroundtoday", "colorbackgroundweekend", "colorbackgroundnormal", "monthheaderbg", "monthheaderdivcol",
            "colorbackgroundselected", "generalfont"
        )
        PropertyUtils.registerRedrawable(pageRefreshAction)
        Platform.runLater { this.updateStyle() }

        PropertyUtils.registerRedrawableForKeys(refreshTasksAction, "tasksmarkduewithoverduecolor", "taskshidecompletedcalendar")
        PropertyUtils.registerRedrawableForKeys(
            refreshCalendarAction, "gencolint", "colorbackgroundusecalendars",
            "colorbackgroundcalendars", "displaycompletedevents", "overnightbar", "overnight1stday",
            "orderallday", "alldayfontcolorswitchbg", "taskshidecompletedcalendar", "agendanumberofday",
            "agendanumberofdaytimed", "newgcalcols"
        )
        PropertyUtils.registerRedrawableForKeys(refreshDataAction, "displayage")
        PropertyUtils.registerRedrawableForKeys(refreshYearViewAction, "yearviewstyle", "yearviewcols", "yearcolsfont")
        PropertyUtils.registerRedrawableForKeys(refreshWeekViewAction, "weekcolnumweeks", "weektwocols")

        // RedrawOnDataChangeListener redraws the views when the network service reports calendar
        // changes.
        calendarData!!.getNetworkService().addCalendarListener(RedrawOnDataChangeListener(this))
        // Loads the mail manager in the background.
        Thread {
            MailManager
        }.start()

        // Set up listeners
        calendarData!!.enableAutoRefresh(true)
        // enableAutoRefresh is turned on before the change-log listener is added.
        calendarData!!.changeLog.addListener(WeakChangeObserver(calendarChangeObserver))

        // Converts the stored events when the time zone has changed.
        val dbTimeZone = PropertyUtils.getPropertyOrDefault("generaldbtimezone", TimeZone.getDefault().id)
        // Both keys default to the JVM time zone. The stored events are migrated only when they
        // differ, for example when the DB zone is "Europe/Berlin" and the setting is
        // "America/New_York". If no DB zone was ever stored, both values are equal and the current
        // zone is only recorded.
        val timeZone = PropertyUtils.getPropertyOrDefault("generaltimezone", TimeZone.getDefault().id)
        if (!StringUtils.equals(dbTimeZone, timeZone)) {
            LabeledPart.migrateTimeZone(calendarData!!, timeZone, null)
            PropertyUtils.setProperty("generaldbtimezone", timeZone)
        } else if (PropertyUtils.getProperty("generaldbtimezone") == null) {
            PropertyUtils.setProperty("generaldbtimezone", timeZone)
        }

        createSyncManager()
        // adjustDate turns now into the first date the views should start from before any view
        // exists.
        startDate.setValue(calendarData!!.adjustDate(Date()))

        // Setup tasks, calendars, and other objects
        val showSetupWindow = setupModularLayout(f)
        setupCalendarViewButtons(f)

        // Both lists hold their listeners weakly, which is why tasksAccountListener and
        // mailAccountListener are fields.
        calendarData!!.getNetworkService().getAccounts()
            .addListener(WeakListChangeListener(tasksAccountListener))
        MailManager.getAccountsStore().accountStore.items.addListener(WeakListChangeListener(mailAccountListener))
        // Selects all search text when the field gains focus. It runs on a later pulse so the
        // selection is not lost during the focus change.
        tfSearch!!.focusedProperty()
            .addListener(ChangeListener { o: ObservableValue<out Boolean>?, oldValue: Boolean, newValue: Boolean ->
                if (!oldValue && newValue) {
                    Platform.runLater { tfSearch!!.selectAll() }
                }
            })
        calendarViewsGroup.selectedToggleProperty()
            .addListener(ChangeListener { observable: ObservableValue<out Toggle?>?, oldValue: Toggle?, newValue: Toggle? ->
                if (newValue == null && selectionSyncEnabled) {
                    // Keeps a view button selected while selection sync is enabled
                    Platform.runLater { calendarViewsGroup.selectToggle(oldValue) }
                }
            })

        // getStartViewType prefers the fixed "startview" preference and otherwise uses the last
        // view stored in "startviewcurrent".
        showCalendarView(getStartViewType())
        // The New Task button is shown, and takes layout space, only while at least one task
        // account is visible. The FilteredList keeps this live as accounts change.
        buttonNewTask!!.visibleProperty().bind(
            Bindings.isNotEmpty(
                FilteredList<TasksAccount>(
                    calendarData!!.getNetworkService().getAccounts(),
                    { account: TasksAccount -> account.isVisible })
            )
        )
        buttonNewTask!!.managedProperty().bind(buttonNewTask!!.visibleProperty())
        buttonQuickAdd!!.tooltip = Tooltip(f.getString("quickaddtooltip") + " " +
            KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN).displayText)

        this.checkLicense()

        // Schedule refresh
        Timer(true).schedule(refreshTask, calendarData!!.getMillisUntilDay(1, calendarData!!.getTodayStart()))
        Timer(true).schedule(GarbageCollectTask(this), 0L, 60000L)

        // Set theme
        calendarActionsManager.weekTodayColorProperty().setValue(
            DialogUtils.toColor(
                PropertyUtils.getIntegerProperty(
                    "colordateweektoday",
                    -65536
                )
            )
        )
        calendarActionsManager.monthTodayColorProperty().setValue(
            DialogUtils.toColor(
                PropertyUtils.getIntegerProperty(
                    "colordatemonthtoday",
                    -65536
                )
            )
        )
        calendarActionsManager.weekHeadlineColorProperty().setValue(
            DialogUtils.toColor(
                PropertyUtils.getIntegerProperty(
                    "weekcolorheadline",
                    PropertyUtils.getDefaultWeekHeadlineColor()
                ).toInt()
            )
        )
        calendarActionsManager.monthDateColorProperty().setValue(
            DialogUtils.toColor(
                PropertyUtils.getIntegerProperty(
                    "monthcolordate",
                    PropertyUtils.getDefaultMonthDateColor()
                ).toInt()
            )
        )
        UiHelper.initialize()

        // Setup reminders
        calendarData!!.notificationsManager.changeNotifier.addListener { types ->
            if (types[0] != ChangeType.DISMISS) {
                refreshReminders(false)
            }
        }
        // Reminder setup runs off the FX thread. When startup sync is on (default true), the
        // Runnable is handed to RunnableOnSyncFinished, so reminders are built only after the
        // first sync. Otherwise it runs at once on this thread.
        Thread {
            val setupReminders = Runnable {
                // reminderManager stays null until this Runnable runs, so reminderRefreshAction
                // and the listeners that use it are registered here, after it has been created.
                reminderManager = ReminderScheduler(f, calendarData)
                reminderManager!!.scheduleCheck(calendarData)
                reminderManager!!.checkReminders(calendarData)
                if (calendarData!!.notificationsManager.getNotifications().size > 0) {
                    refreshReminders(false)
                }
                calendarData!!.calendarDataListeners.add(CalendarDataRefreshListener(this))
                calendarData!!.notificationsManager.changeNotifier.addListener { types ->
                    if (types[0] != ChangeType.DISMISS) {
                        reminderManager!!.scheduleCheck(calendarData)
                    }
                }
                calendarData!!.getNetworkService().addCalendarListener(CalendarDataRefreshListener(this))
                PropertyUtils.registerRedrawableForKeys(reminderRefreshAction, "tasksoverduereminders", "remindersallday", "tasksduetimereminders")
            }
            // Waits for the startup sync before the reminders are set up.
            if (PropertyUtils.getBooleanPropertyOrDefault("autosyncstartup", true)) {
                syncManager!!.addListener(RunnableOnSyncFinished(this, setupReminders))
            } else {
                setupReminders.run()
            }
        }.start()

        autoSyncScheduler = AutoSyncTask.getInstance(createProgramSettings())

        // Push sync
        val pushListener = MessageListener { node: JsonNode ->
            val result: JsonNode? = node.get("action")
            if (result != null) {
                if (StringUtils.equals("licenseupdated", result.textValue)) {
                    this.checkLicense()
                }
            } else {
                Logger.getGlobal().info("Push sync received")
                if (PropertyUtils.getBooleanPropertyOrDefault("syncquicksync", true)
                    && PropertyUtils.getBooleanPropertyOrDefault("syncquicksyncpush", false)) {
                    syncThrottle.debounce(Runnable { Platform.runLater { this.onSync(false, SyncType.SYNC_MANUAL) } }, null)
                }
            }
        }
        try {
            // The preference property gets an ActivityFocusListener around pushListener. Whether
            // the push client starts or stops now depends on the current value of
            // "syncquicksyncpush".
            pushSyncPreference = PropertyUtils.booleanPreference("syncquicksyncpush", false, false)
                .also { it.addListener(ActivityFocusListener(this, pushListener)) }
            if (PropertyUtils.getBooleanPropertyOrDefault("syncquicksyncpush", false)) {
                PushClient.startReceiving(pushListener)
            } else {
                PushClient.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Exchange subscriptions
        Thread {
            for (account in calendarData!!.getAccounts()) {
                if (account.isVisible
                    && account.accountType == AccountType.EXCHANGE_EWS_CALENDAR) {
                    try {
                        val manager = syncManager
                        if (account.accountType == AccountType.EXCHANGE_EWS_CALENDAR) {
                            try {
                                manager!!.getExchangeEwsManager(account)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        getExchangeContactSyncManager(account, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }.start()

        // The Quit item is added to the file menu at runtime, after a separator, and calls
        // closeApp.
        fileMenu!!.items.add(SeparatorMenuItem())
        val itemQuit = MenuItem(f.getString("quit"))
        itemQuit.setOnAction { closeApp() }
        fileMenu!!.items.add(itemQuit)
        createProgramSettings()
        UiHelper.finishStartup()

        // Setup
        if (showSetupWindow) {
            Platform.runLater {
                DialogUtils.openDialog("Setup",
                    "/com/prilelia/desktop/controller/setup.fxml",
                    this.createProgramSettings(), { controller: SetupController -> controller.controller = this }, false,
                    calendarviewpane!!.scene.window)
            }
        }

        // Releases Popup
        if (!Controller.noUpdates) {
            // The calendar pane and its scene are checked first, because a layout without the main
            // calendar view leaves calendarviewpane null.
            Platform.runLater {
                if (this.calendarviewpane != null && this.calendarviewpane!!.scene != null) {
                    ReleaseNotesPopup.showIfNeeded(this.createProgramSettings(),
                        calendarviewpane!!.scene.window)
                }
            }
        }
        // Sync on Startup
        if (PropertyUtils.getBooleanPropertyOrDefault("autosyncstartup", true)) {
            Platform.runLater { this.onSyncAll(false, SyncType.SYNC_ON_STARTUP) }
        }
        // The floating agenda and month windows are redrawn when their keys change, and each is
        // shown once now if enabled.
        agendaFloatWindowAction = AgendaFloatRedrawListener(this)
        PropertyUtils.registerRedrawableForKeys(agendaFloatWindowAction, "agendafloatwindow", "agendafloatwindowtransp")
        this.showFloatingAgenda()
        monthFloatWindowAction = MonthFloatRedrawListener(this)
        PropertyUtils.registerRedrawableForKeys(
            monthFloatWindowAction, "monthfloatwindow",
            "monthfloatwindowtransp"
        )
        this.showFloatingMonth()

        // Setup Proxy Changes
        ProxySettings.configureProxy()
        proxyPreference = PropertyUtils.booleanPreference("useproxy", false, false)
        proxyPreference!!.addListener(ChangeListener { observable: ObservableValue<out Boolean>?, oldValue: Boolean, newValue: Boolean ->
                ProxySettings.configureProxy()
            })

        // NewEventNavigator
        newEventNavigator = NewEventNavigator(this.calendarActionsManager, createProgramSettings())
        Platform.runLater { this.openSavedDrafts() }

        // Floating events
        if (PropertyUtils.getBooleanPropertyOrDefault("eventsfloating", true)
            && PropertyUtils.getBooleanPropertyOrDefault("eventsmovefloating", true)) {
            TimerScheduler.scheduleDelayed(FloatingEventsMover::class.java, {
                Platform.runLater {
                    syncManager!!.syncAllWithProgress(false, SyncType.SYNC_FLOAT, {
                        Thread {
                            ConvertTranslations()
                            if (FloatingEventsMover.moveFloatingEvents(calendarData!!, null)) {
                                syncManager!!.refreshAfterSync()
                            }
                        }.start()
                    }, this.getSyncWindow(false), toolbarMain!!.scene.window)
                }
            }, 5000L)
        }
        // Starts the chain of sign-in prompts for Google accounts that still use KeyVersion.V0.
        checkGoogleAccountsKeyVersion()

        // Check Iconification Changes
        Platform.runLater {
            // Registered on a later pulse, after primaryStage has been set.
            primaryStage!!.iconifiedProperty().addListener(ChangeListener { x: ObservableValue<out Boolean>?, oldValue: Boolean, newValue: Boolean ->
                if (oldValue && !newValue) {
                    this.onWindowRestored()
                }
            })
        }

        // Start Local Sync Server
        try {
            // The server port comes from "genLocSyncPort" (default 48573). The account list is
            // pushed to the server once now and again on every change through accountListener. A
            // failure here is logged and startup continues without the server.
            val server = LocalSyncServer(this.createProgramSettings())
            localSyncServer = server
            val port = PropertyUtils.getIntegerProperty("genLocSyncPort", 48573)
            server.port = port
            this.accountListener = ListChangeListener<Account> {
                localSyncServer!!.setAccounts(
                    createProgramSettings().calendarData.getAccounts())
            }
            createProgramSettings().calendarData.getAccounts().addListener(WeakListChangeListener<Account>(accountListener))
            localSyncServer!!.setAccounts(createProgramSettings().calendarData.getAccounts())
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.getGlobal().severe(e.localizedMessage)
        }

        LocalHttpServer(calendarActionsManager, createProgramSettings())
        // Handles a file or mailto link given at launch once everything above is wired.
        handleOpenRequests()

        // Added last, so the startDate set earlier in initialize does not trigger a date-display
        // update before the views exist.
        startDate.addListener(ChangeListener { observable: ObservableValue<out Date>?, oldValue: Date?, newValue: Date? -> calendarActionsManager.updateDateDisplay() })
    }

    // Asks to sign in again to Google accounts that still use the old key version.
    private fun checkGoogleAccountsKeyVersion() {
        // Collects only Google calendar accounts whose stored oauth2keyversion index maps to
        // KeyVersion.V0.
        val accountsToFix = ArrayList<Account>()
        for (a in AccountManager.getInstance(resourceBundle).accounts) {
            if (a.accountType == AccountType.GOOGLE_CALENDAR && KeyVersion.values()[a.oauth2keyversion] == KeyVersion.V0) {
                accountsToFix.add(a)
            }
        }
        reenterGoogleCalendarPasswords(accountsToFix)
    }

    /**
     * Handles one account at a time. The login controller's completion callback removes that
     * account from the shared list and calls this method again, so the next prompt appears only
     * after the previous sign-in finishes. With the list empty, it moves on to task accounts.
     */
    private fun reenterGoogleCalendarPasswords(accountsToFix: MutableList<Account>) {
        if (accountsToFix.size > 0) {
            val account = accountsToFix[0]
            Logger.getGlobal().info("Reentering password for account " + account.name)
            UiHelper.showConfirmation(
                ContactTextUtils.formatMessage(
                    resourceBundle!!.getString("signinagainidchange"),
                    account.displayName
                ), "information", resourceBundle, null
            )
            {
                GoogleMultiEditExistingLoginController(
                    account,
                    createProgramSettings(),
                    Runnable {
                        accountsToFix.remove(account)
                        reenterGoogleCalendarPasswords(accountsToFix)
                    },
                    null, null
                )
            }
        } else {
            val tasksAccountsToFix: MutableList<TasksAccount> =
                ArrayList<TasksAccount>()
            // Second stage of the chain: it looks only at new-style Google Tasks accounts still on
            // V0.
            for (ta in calendarData!!.getNetworkService().getAccounts()) {
                if (ta.accountType == TasksAccountType.GOOGLE_TASKS_NEW && KeyVersion.values()[ta.oauth2keyversion] == KeyVersion.V0) {
                    tasksAccountsToFix.add(ta)
                }
            }
            reenterGoogleTasksPasswords(tasksAccountsToFix)
        }
    }

    /**
     * Works like reenterGoogleCalendarPasswords for task accounts and then moves on to the mail
     * accounts. If the login controller throws IOException, the chain stops at that account.
     */
    private fun reenterGoogleTasksPasswords(accountsToFix: MutableList<TasksAccount>) {
        if (accountsToFix.size > 0) {
            val account = accountsToFix[0]
            Logger.getGlobal().info("Reentering password for task account " + account.getDisplayName(ConvertTranslations()))
            UiHelper.showConfirmation(
                ContactTextUtils.formatMessage(
                    resourceBundle!!.getString("signinagainidchange"),
                    account.getDisplayName(ConvertTranslations())
                ), "information", resourceBundle, null
            )
            {
                try {
                    GoogleTasksLoginController(account, createProgramSettings(), null, {
                        accountsToFix.remove(account)
                        reenterGoogleTasksPasswords(accountsToFix)
                    })
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            // Third stage: Google mail accounts, both API and IMAP types, still on V0.
            val mailAccountsToFix = ArrayList<MailAccount>()
            for (ma in MailManager.getAccountsStore().accountStore.items) {
                if ((ma.accountType == MailAccountType.GOOGLE || ma.accountType == MailAccountType.GOOGLE_IMAP) && KeyVersion.values()[ma.oauth2keyversion] == KeyVersion.V0) {
                    mailAccountsToFix.add(ma)
                }
            }
            reenterGoogleMailPasswords(mailAccountsToFix)
        }
    }

    /**
     * Last stage of the chain. With no accounts left it does nothing.
     */
    private fun reenterGoogleMailPasswords(accountsToFix: MutableList<MailAccount>) {
        if (accountsToFix.size > 0) {
            val account = accountsToFix[0]
            Logger.getGlobal().info("Reentering password for mail account " + account.name)
            UiHelper.showConfirmation(
                ContactTextUtils.formatMessage(
                    resourceBundle!!.getString("signinagainidchange"),
                    account.name
                ), "information", resourceBundle, null
            )
            {
                try {
                    GoogleMailLoginController(account, createProgramSettings(), null, {
                        accountsToFix.remove(account)
                        reenterGoogleMailPasswords(accountsToFix)
                    })
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun createSyncManager() {
        syncManager = SyncController(this.createProgramSettings())
        // SyncProgressListener drives the progressSync indicator for every sync run by this
        // manager.
        syncManager!!.addListener(SyncProgressListener(this.progressSync))
    }

    private fun openSavedDrafts() {
        val dbs = Database.getInstance()
        // The "1=1" condition selects every stored draft, and each one is reopened in its own
        // composer window on startup.
        dbs.selectWhere(MailDraft::class.java, "1=1", null).forEach(Consumer { md: MailDraft -> MailComposerHelper.openDraft(md, this.createProgramSettings()) })
    }

    /**
     * Hides any floating month stage before creating a new one, so a redraw from a key change
     * replaces the window instead of adding a second.
     */
    fun showFloatingMonth() {
        if (PropertyUtils.getBooleanPropertyOrDefault("monthfloatwindow", false)) {
            Platform.runLater {
                if (SingleMonthFloatingView.floatMonthStage != null) {
                    SingleMonthFloatingView.floatMonthStage.hide()
                }
                SingleMonthFloatingView.showFloatingMonthStage(
                    calendarData,
                    calendarActionsManager, startDate, NodeColorBinding(), this.createProgramSettings(),
                    if (PropertyUtils.getBooleanPropertyOrDefault("monthfloatpopupstagetransp",
                            false)) StageStyle.TRANSPARENT else StageStyle.UTILITY
                )
            }
        }
    }

    /**
     * Works like showFloatingMonth for the agenda window. Its stage style also reads
     * "monthfloatpopupstagetransp", so both windows share one transparency setting.
     */
    fun showFloatingAgenda() {
        if (PropertyUtils.getBooleanPropertyOrDefault("agendafloatwindow", false)) {
            Platform.runLater {
                if (SingleAgendaFloatingView.floatAgendaStage != null) {
                    SingleAgendaFloatingView.floatAgendaStage.hide()
                }
                SingleAgendaFloatingView.showFloatingAgendaStage(
                    calendarData,
                    calendarActionsManager, startDate, NodeColorBinding(), this.createProgramSettings(),
                    if (PropertyUtils.getBooleanPropertyOrDefault("monthfloatpopupstagetransp",
                            false)) StageStyle.TRANSPARENT else StageStyle.UTILITY
                )
            }
        }
    }

    /**
     * Registers one factory per module type with the layout's view registry. registerUnique is
     * used for the main calendar view and the detail pane, whose factories also store the created
     * node in calendarviewpane or detailPane. The rest of the controller finds those two panes
     * only through these fields.
     */
    private fun setupModularLayout(f: ResourceBundle): Boolean {
        // Modular Layout
        var showSetupWindow = false
        try {
            val settings = this.createProgramSettings()
            modularLayout!!.setProgramSettings(settings)
            modularLayout!!.viewsRegistry.registerUnique("mainCalendarView", f.getString("calendarview")
            ) { moduleId, moduleSettings ->
                Logger.getGlobal().info("mainCalendarView layout")
                calendarviewpane = MainCalendarView(settings, moduleSettings)
                calendarviewpane
            }
            modularLayout!!.viewsRegistry.registerUnique("detailPane", f.getString("detailview")
            ) { moduleId, moduleSettings ->
                detailPane = DetailPaneView(settings, moduleSettings)
                detailPane
            }
            modularLayout!!.viewsRegistry.register("calendarList", f.getString("calendars")
            ) { moduleId, moduleSettings -> TreeCalendarView(settings, moduleSettings, moduleId)
            }
            modularLayout!!.viewsRegistry.register("contactList", f.getString("contacts")
            ) { moduleId, moduleSettings -> WebDavClient.createContactToolbar(settings, moduleSettings)
            }
            modularLayout!!.viewsRegistry.register("templatesList", f.getString("templates")
            ) { moduleId, moduleSettings -> TemplatesTreeViewController(settings, moduleSettings)
            }
            modularLayout!!.viewsRegistry.register("taskList", f.getString("tasks")
            ) { moduleId, moduleSettings -> ModuleTaskView(settings, moduleSettings, moduleId)
            }
            modularLayout!!.viewsRegistry.register("miniMonth", f.getString("month")
            ) { moduleId, moduleSettings -> SingleMonthView(settings, startDate, moduleSettings)
            }
            modularLayout!!.viewsRegistry.register("miniAgenda", f.getString("agendaview")
            ) { moduleId, moduleSettings ->
                WebDavClient.createAgendaToolbar(f, calendarData!!, calendarActionsManager, moduleSettings,
                    createProgramSettings())
            }
            modularLayout!!.viewsRegistry.register("evernoteList", f.getString("evernote")
            ) { moduleId, moduleSettings -> EvernoteListView(settings, moduleSettings)
            }
            modularLayout!!.viewsRegistry.register("calendarBar", f.getString("calendarbar")
            ) { moduleId, moduleSettings ->
                CalendarSelectionBar(settings, moduleSettings)
            }
            // Each email list created by this factory overwrites emailsListPane, so the field
            // refers to the most recently created list.
            modularLayout!!.viewsRegistry.register("emailslist", f.getString("emails")
            ) { moduleId, moduleSettings ->
                emailsListPane = MailListView(
                    settings, moduleSettings, moduleId
                )
                emailsListPane
            }
            modularLayout!!.viewsRegistry.register("emailfolders", f.getString("emailfolders")
            ) { moduleId, moduleSettings -> MailFolderTreeView(settings, moduleSettings, moduleId) }
            modularLayout!!.viewsRegistry.register("webview", f.getString("webview")
            ) { moduleId, moduleSettings -> WebviewModule(settings, moduleSettings)
            }

            modularLayout!!.createDragDropButtonsForViewRegistryIn(toolbarEditLayout)
            toolbarEditLayout!!.items.add(Label(f.getString("dragdropthisviewhint")))

            // Creates the default layout if none is stored.
            if (modularLayout!!.loadLayoutFromDatabase() == false) {
                modularLayout!!.mainModule.clear()

                val t3 = modularLayout!!.mainModule.addChild(ModuleLeaf<Node>(modularLayout, "calendarList", modularLayout!!.viewsRegistry.createView("calendarList", null, NodeColorBinding())))
                t3.weight = 0.25f
                modularLayout!!.mainModule.insertChild(0, ModuleLeaf<Node>(modularLayout, "contactList", modularLayout!!.viewsRegistry.createView("contactList", null, NodeColorBinding())))
                modularLayout!!.mainModule.addChild(ModuleLeaf<Node>(modularLayout, "mainCalendarView", modularLayout!!.viewsRegistry.createView("mainCalendarView", null, NodeColorBinding())))
                val detailpane = modularLayout!!.mainModule.addChild(ModuleLeaf<Node>(modularLayout, "detailPane", modularLayout!!.viewsRegistry.createView("detailPane", null, NodeColorBinding())))
                detailpane.weight = 0.35f

                modularLayout!!.showHierarchy(false)
                modularLayout!!.saveLayoutIntoDatabase()

                showSetupWindow = true
            }

            // Load the divider positions.
            Platform.runLater{
                modularLayout!!.loadSplitPanePositionsFromDatabase()
                Platform.runLater{ modularLayout!!.saveSplitPaneChanges = true }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        calendarData!!.updateCalendarSelectionState()
        // The main and edit toolbars are bound to opposite states of editMode, so only one is
        // visible at a time.
        toolbarMain!!.visibleProperty().bind(modularLayout!!.editMode.not())
        toolbarEditLayout!!.visibleProperty().bind(modularLayout!!.editMode)

        return showSetupWindow
    }

    fun onEditLayout(event: ActionEvent?) {
        // Leaving edit mode is refused while no mainCalendarView module is in the layout, so
        // calendarviewpane cannot be left without a place in the window.
        if (modularLayout!!.editMode.get()) {
            if (modularLayout!!.usedUniqueViews.contains("mainCalendarView") == false) {
                DialogUtils.showError(resourceBundle!!.getString("layoutCalendarViewPaneWarning"), resourceBundle, null)
                return
            } else {
                modularLayout!!.editMode.set(false)
                buttonEditLayout!!.label = resourceBundle!!.getString("layout")
                calendarData!!.updateCalendarSelectionState()
                calendarData!!.notifyDaysChanged()
                // The layout may have created a new MainCalendarView. If the current view is not
                // in the pane any more, or none exists, the day view is shown again so the pane is
                // not empty.
                if (currentlyVisibleCalendarViews.size == 0
                    || !calendarviewpane!!.children.contains(currentlyVisibleCalendarViews[0] as Node)) {
                    onDayView(dayButton!!)
                }
            }
        } else {
            modularLayout!!.editMode.set(true)
            buttonEditLayout!!.text = resourceBundle!!.getString("savelayout")
        }
    }

    fun onHelpLayout(event: ActionEvent?) {
        DialogUtils.showHelpVideo("video_layout.m4v", resourceBundle!!.getString("layouthelptext"),
            modularLayout!!.scene.window, this.createProgramSettings())
    }

    fun onJumpTo(event: ActionEvent?) {
        // The dialog is created once and reused. After a date is picked, the selected day follows
        // startDate, and any visible search view is moved to that date as well.
        if (jumpToDialog == null) {
            jumpToDialog =
                JumpToDialog(calendarData, resourceBundle, startDate)
        }
        jumpToDialog!!.dateChosen
            .subscribe {
                calendarActionsManager.selectedDayProperty().set(startDate.get())
                this.currentlyVisibleCalendarViews.filter { it is SearchView }
                    .forEach { (it as SearchView).onJumpToClicked(startDate.get()) }
            }
        jumpToDialog!!.show(hBoxCalendarViewButtons!!.scene.window)
    }

    fun onShowReminders(event: ActionEvent?) {
        refreshReminders(true)
    }

    fun onEmailToSupport(event: ActionEvent?) {
        val to = SUPPORT_EMAIL_ADDRESS
        val subject = SUPPORT_EMAIL_SUBJECT

        // Uses the internal mail feature when it is set up, else the system mail client.
        if (MailManager.getAccountsStore().hasAccounts() && MailManager.getAccountsStore().senderAddresses.senderAddresses.size > 0) {
            MailComposerHelper.openNewMail(null, this.createProgramSettings(),
                to, subject, null)
        } else {
            Browser.createEmail(to, subject, "",
                this.createProgramSettings())
        }
    }

    fun onSuggestAFeature(event: ActionEvent?) {
        Browser.openURLWithSystemBrowser(java.net.URI.create("https://www.vendor.example/features"))
    }

    fun onSupportForum(event: ActionEvent?) {
        Browser.openURLWithSystemBrowser(java.net.URI.create("https://groups.google.com/group/vendor-app-support"))
    }

    fun onPrivacyPolicy(event: ActionEvent?) {
        Browser.openURLWithSystemBrowser(java.net.URI.create("https://www.vendor.example/privacypolicy.html"))
    }

    fun onImportSettings(event: ActionEvent?) {
        val fc = FileChooser()
        fc.title = resourceBundle!!.getString("importsettings")
        fc.extensionFilters.add(ExtensionFilter("Settings file (*.ini)", "*.ini"))
        // Only a chosen file is read, as UTF-8. A missing file is printed and the import is
        // skipped.
        val f =
            fc.showOpenDialog(calendarviewpane!!.scene.window)
        if (f != null) {
            ConvertTranslations()
            try {
                SettingsTransfer.importSettings(
                    InputStreamReader(
                        FileInputStream(f),
                        Charset.forName("utf-8")
                    ), calendarData!!, resourceBundle!!
                )
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    fun onExportSettings(event: ActionEvent?) {
        val fc = FileChooser()
        fc.title = resourceBundle!!.getString("exportsettings")
        fc.extensionFilters.add(ExtensionFilter("Settings file (*.ini)", "*.ini"))
        fc.initialFileName = "appsettings.ini"
        // Writes the settings as UTF-8 to the chosen file, with "appsettings.ini" offered as the
        // name. An IOException is printed and nothing is shown to the user.
        val f =
            fc.showSaveDialog(calendarviewpane!!.scene.window)
        if (f != null) {
            try {
                val wr: Writer = OutputStreamWriter(
                    FileOutputStream(f),
                    Charset.forName("utf-8")
                )
                SettingsTransfer.exportSettings(calendarData!!, wr)
                wr.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun onExport(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle!!.getString("export"),
            "/com/prilelia/desktop/controller/export.fxml", this.createProgramSettings(), true)
    }

    fun onPrint(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle!!.getString("print"),
            "/com/prilelia/desktop/controller/print.fxml", this.createProgramSettings(), true)
    }

    fun onPrint2(event: ActionEvent?) {
        // Prints the events of today
        val onesday = AgendaViewsSubViewSingleDay(this.createProgramSettings(), null, AgendaViewFactory(this), false)
        onesday.setEvents(calendarData!!.getTodayStart(),
            calendarData!!.filterEventList(calendarData!!.getAllEventsForDay(calendarData!!.getTodayStart(), false, false, false), true))

        val printer = Printer.getDefaultPrinter()
        val pageLayout = printer.createPageLayout(Paper.NA_LETTER, PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT)
        onesday.resize(pageLayout.printableWidth, pageLayout.printableHeight)
        val printerJob = PrinterJob.createPrinterJob()
        if (printerJob != null) {
            val success = printerJob.printPage(onesday)
            if (success) {
                printerJob.endJob()
            }
        }
    }

    fun onAbout(event: ActionEvent?) {
        DateUtils(this.createProgramSettings()).showAboutDialog()
    }

    fun onQuickAdd(event: ActionEvent?) {
        DialogUtils.openDialog<Any>(resourceBundle!!.getString("newevent"),
            "/com/prilelia/desktop/controller/quickadd.fxml", this.createProgramSettings(), null, true,
            hBoxCalendarViewButtons!!.scene.window)
    }

    fun onImportCalendar(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle!!.getString("importics"),
            "/com/prilelia/desktop/controller/icsimport.fxml", this.createProgramSettings(), true)
    }

    fun onConnectedDevices(event: ActionEvent?) {
        DialogUtils.openDialog(resourceBundle!!.getString("connecteddevices"),
            "/com/prilelia/desktop/controller/connecteddevicesviewcontroller.fxml",
            this.createProgramSettings(), true)
    }

    fun onBuy(event: ActionEvent?) {
        onAccount(event)
    }

    fun onImportLicense(event: ActionEvent?) {
        DialogUtils.openDialog<Any>(resourceBundle!!.getString("importlicense"),
            "/com/prilelia/desktop/controller/importlicense.fxml", this.createProgramSettings(), {}, true)
    }

    fun onResetLayout(event: ActionEvent?) {
        // On confirmation it rebuilds the same four-module default layout as first start, saves it
        // and switches to the days view. Errors while rebuilding are printed.
        UiHelper.showConfirmation(resourceBundle!!.getString("reallyresetlayout"), null, resourceBundle, {},
            { val ml = modularLayout
                try {
                    ml!!.mainModule.clear()
                    val t3 = ml.mainModule.addChild(ModuleLeaf<Node>(ml, "calendarList", ml.viewsRegistry.createView("calendarList", null, NodeColorBinding())))
                    t3.weight = 0.25f
                    ml.mainModule.insertChild(0, ModuleLeaf<Node>(ml, "contactList", ml.viewsRegistry.createView("contactList", null, NodeColorBinding())))
                    ml.mainModule.addChild(ModuleLeaf<Node>(ml, "mainCalendarView", ml.viewsRegistry.createView("mainCalendarView", null, NodeColorBinding())))
                    val detailpane = ml.mainModule.addChild(ModuleLeaf<Node>(ml, "detailPane", ml.viewsRegistry.createView("detailPane", null, NodeColorBinding())))
                    detailpane.weight = 0.35f

                    ml.showHierarchy(false)
                    ml.saveLayoutIntoDatabase()
                    this.onWeekView(null as ActionEvent?)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
    }

    fun onCenterWindow(event: ActionEvent?) {
        val screens: MutableList<Screen> = ArrayList<Screen>(Screen.getScreens())
        val stage = toolbarMain!!.scene.window
        val primaryScreen = Screen.getPrimary()

        // Each screen is marked through identifyScreen before the main window is centered on the
        // primary screen.
        if (screens.size > 0) {
            screens.forEach(Consumer { screen: Screen -> UiHelper.identifyScreen(screen, stage, resourceBundle) })
        }
        DialogUtils.centerOnScreen(stage, primaryScreen)
    }

    fun onCalendars(event: ActionEvent?) {
        // Opens a separate calendar tree in a dialog, independent of any calendarList module in
        // the layout.
        DialogUtils.showNodeDialog(
            resourceBundle!!.getString("calendars"), TreeCalendarView(
                createProgramSettings(), NodeColorBinding(), null
            ), true, toolbarMain!!.scene.window
        )
    }

    fun onOpenEML(event: ActionEvent?) {
        val fc = FileChooser()
        fc.title = resourceBundle!!.getString("emlfile")
        fc.extensionFilters.add(ExtensionFilter(resourceBundle!!.getString("emlfile") + " (*.eml)", "*.eml"))
        val f =
            fc.showOpenDialog(modularLayout!!.scene.window)
        if (f != null) {
            EmlFileImporter.importEmlFile(f, calendarActionsManager)
        }
    }

    fun onNewsChanges(event: ActionEvent?) {
        try {
            Browser.openURL(
                resourceBundle!!.getString("newschanges"),
                "https://www.vendor.example/download/beta/newsplain.html"
            )
        } catch (e: IOException) {
            e.printStackTrace()
            DialogUtils.showError(e)
        }
    }

    /**
     * The first button gets the "first" style class. From the third button on, each new button
     * takes "last" from its predecessor, so the group is styled as one segmented bar.
     */
    private fun createViewButton(s: String, handler: ViewButtonHandler, shortLabel: String): ToggleButtonAdaptive {
        val result = ToggleButtonAdaptive(s, shortLabel)
        result.onAction = EventHandler { event: ActionEvent? -> handler.onButtonClicked(result) }
        result.toggleGroup = calendarViewsGroup
        if (calendarViewButtons.size == 0) {
            result.getStyleClass().add("first")
        } else if (calendarViewButtons.size > 1) {
            calendarViewButtons[calendarViewButtons.size - 1].getStyleClass().remove("last")
            result.getStyleClass().add("last")
        }
        calendarViewButtons.add(result)
        hBoxCalendarViewButtons!!.children.add(result)
        return result
    }

    fun setupCalendarViewButtons(f: ResourceBundle) {
        // Rebuilt from scratch whenever task or mail accounts change. The button order here is the
        // one the indexes in showCalendarView rely on.
        calendarViewButtons.clear()
        hBoxCalendarViewButtons!!.children.clear()
        dayButton = createViewButton(f.getString("day"),
            ViewButtonHandler { button -> this.onDayView(button) },
            f.getString("day").substring(0, 1))
        weekButton = createViewButton("",
            ViewButtonHandler { button -> this.onWeekView(button) },
            "")
        updateDaysButtonLabel()
        PropertyUtils.registerRedrawableForKeys(startupAction, "landdays")
        weekBoxesButton = createViewButton(f.getString("week"),
            ViewButtonHandler { button -> this.onWeekViewBoxes(button) },
            f.getString("week").substring(0, 1))
        monthButton = createViewButton(f.getString("month"),
            ViewButtonHandler { button -> this.onMonthView(button) },
            f.getString("month").substring(0, 1))
        agendaButton = createViewButton(f.getString("agenda"),
            ViewButtonHandler { button -> this.onAgendaView(button) },
            f.getString("agenda").substring(0, 1))
        yearButton = createViewButton(f.getString("year"),
            ViewButtonHandler { button -> this.onYearView(button) },
            f.getString("year").substring(0, 1))
        // The tasks and email buttons exist only while a visible task account or any mail account
        // exists. Otherwise tasksButton and emailButton keep their earlier value.
        if (calendarData!!.getNetworkService().hasVisibleAccount()) {
            tasksButton = createViewButton(f.getString("tasks"),
                ViewButtonHandler { button -> this.onTasksView(button) },
                f.getString("tasks").substring(0, 1))
        }
        if (MailManager.getAccountsStore().hasAccounts()) {
            emailButton = createViewButton(f.getString("email"),
                ViewButtonHandler { button -> this.onEmailView(button) },
                f.getString("email").substring(0, 1))
        }
        hBoxCalendarViewButtons!!.narrowMode = hBoxCalendarViewButtons!!.narrowMode
    }

    /**
     * The short label is the "landdays" count (default 7) filled into {0}, followed by the first
     * letter of the localized day word. For example, 5 and "Day" give "5D".
     */
    private fun updateDaysButtonLabel() {
        val text = Utils.getDaysLabel(resourceBundle)
        weekButton!!.text = text
        weekButton!!.label = text
        weekButton!!.shortLabel = ContactTextUtils.formatMessage(
            "{0}" + resourceBundle!!.getString("day").substring(0, 1),
            PropertyUtils.getIntegerProperty("landdays", 7)
        )
        menuItemDays!!.text = text
    }

    /**
     * TASKS and EMAILS do nothing when their button was never created. Any other type not listed
     * falls back to the day view.
     */
    fun showCalendarView(startview: CalendarViewTypes) {
        when (startview) {
            CalendarViewTypes.DAY -> onDayView(calendarViewButtons[0])
            CalendarViewTypes.XDAYS -> onWeekView(calendarViewButtons[1])
            CalendarViewTypes.WEEK -> onWeekViewBoxes(calendarViewButtons[2])
            CalendarViewTypes.MONTH -> onMonthView(calendarViewButtons[3])
            CalendarViewTypes.YEAR -> onYearView(calendarViewButtons[5])
            CalendarViewTypes.AGENDA -> onAgendaView(calendarViewButtons[4])

            CalendarViewTypes.TASKS -> if (tasksButton != null) {
                onTasksView(tasksButton!!)
            }

            CalendarViewTypes.EMAILS -> if (emailButton != null) {
                onEmailView(emailButton!!)
            }

            else -> onDayView(calendarViewButtons[0])
        }
    }

    val appContext: LayoutContext
        get() = createProgramSettings()

    fun getSelectedViewType(): CalendarViewTypes {
        // "startviewcurrent" stores one more than an index into CalendarViewTypes.values(). The
        // default 1 gives values()[0].
        return CalendarViewTypes.values()[PropertyUtils.getIntegerProperty("startviewcurrent", 1) - 1]
    }

    fun isEmailViewOpen(): Boolean {
        return currentlyVisibleCalendarViews.any { it is EmailView }
    }

    fun activateWindow() {
        primaryStage!!.toFront()
    }

    fun updateViews() {
        calendarData!!.notifyDaysChanged()
    }

    /**
     * Asks each list view that is still alive to reload its mail list.
     */
    fun updateEmails() {
        mailListViews.forEach { it.get()?.reloadList() }
    }

    /**
     * Builds a new LayoutContext on every call. Each one refers to the same resourceBundle,
     * calendarData and calendarActionsManager, so the contexts differ only as objects.
     */
    protected fun createProgramSettings(): LayoutContext {
        return LayoutContext(resourceBundle, calendarData, calendarActionsManager)
    }

    /**
     * Builds the inline style of gridpane from named color variables. The four text colors are
     * always written. The font and the background colors are written only when their key exists,
     * so a missing key leaves the stylesheet's own value in effect.
     */
    private fun updateStyle() {
        val builder = StringBuilder()
        builder.append("text-color-day-today: #" + DialogUtils.colorToHex(PropertyUtils.getIntegerProperty("colordaydatetoday",
            PropertyUtils.blueColor))).append(";")
        builder.append("text-color-agenda-today: #" + DialogUtils.colorToHex(
            PropertyUtils.getIntegerProperty(
                "agendawidgeta5datecolortoday", PropertyUtils.defaultAgendaTodayColor))).append(";")
        builder.append("text-color-overdue-task-date: #" + DialogUtils.colorToHex(
            PropertyUtils.getIntegerProperty(
                "taskscolorfontoverdue", PropertyUtils.redColor))).append(";")
        builder.append("text-color-overdue-text-task: #" + DialogUtils.colorToHex(
            PropertyUtils.getIntegerProperty(
                "taskscolorfontoverduecolored", -65536))).append(";")
        val fn = PropertyUtils.hasProperty("generalfont")
        if (fn && !StringUtils.isBlank(PropertyUtils.getProperty("generalfont"))) {
            val font = PropertyUtils.getFontProperty("generalfont", "")
            builder.append("-fx-font-family: \"" + font.family).append("\";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundtoday")) {
            builder.append("background-color-calendarview-today: #" + DialogUtils.colorToHex(
                PropertyUtils.getIntegerProperty("colorbackgroundtoday", PropertyUtils.getPaleYellowColor()))).append(";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundweekend")) {
            builder.append("background-color-calendarview-weekend: #" + DialogUtils.colorToHex(
                PropertyUtils.getIntegerProperty("colorbackgroundweekend", PropertyUtils.getGreyBackgroundColor()))).append(";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundnormal")) {
            builder.append("background-color-calendarview: #" + DialogUtils.colorToHex(
                PropertyUtils.getIntegerProperty("colorbackgroundnormal", PropertyUtils.getWhiteColor()))).append(";")
        }
        if (PropertyUtils.hasProperty("monthheaderbg")) {
            builder.append("background-color-month-header: #" + DialogUtils.colorToHex(
                PropertyUtils.getIntegerProperty("monthheaderbg", -16777216))).append(";")
        }
        if (PropertyUtils.hasProperty("monthheaderdivcol")) {
            builder.append("month-divider-color: #" + DialogUtils.colorToHex(
                PropertyUtils.getIntegerProperty(
                    "monthheaderdivcol", -7829368))).append(";")
        }
        if (PropertyUtils.hasProperty("colorbackgroundselected")) {
            builder.append("background-color-month-selected: #" + DialogUtils.colorToHex(
                PropertyUtils.getIntegerProperty(
                    "colorbackgroundselected",
                    PropertyUtils.defaultSelectedBackground))).append(";")
        }
        gridpane!!.style = builder.toString()
    }

    /**
     * Runs ReminderRefreshTask on a new thread. force is true only for the explicit Show Reminders
     * action.
     */
    private fun refreshReminders(force: Boolean) {
        Thread(ReminderRefreshTask(this, force)).start()
    }

    fun onToday(event: ActionEvent?) {
        // Search views are told first, then startDate and the selected day both move to the start
        // of today.
        this.currentlyVisibleCalendarViews.filter{ it is SearchView }
            .forEach { (it as SearchView).onTodayClicked() }
        startDate.value = calendarData!!.getTodayStart()
        calendarActionsManager.selectedDayProperty().value = startDate.value
        calendarActionsManager.updateVisibleDays()
    }

    fun onNext(event: ActionEvent?) {
        // Only the first visible view decides how far to move startDate. With no view shown, the
        // key does nothing.
        if (currentlyVisibleCalendarViews.size > 0)  {
            currentlyVisibleCalendarViews[0].prevNextDay(startDate, CalendarView.Direction.NEXT)
        }
    }

    fun onPrev(event: ActionEvent?) {
        if (currentlyVisibleCalendarViews.size > 0)  {
            currentlyVisibleCalendarViews[0].prevNextDay(startDate, CalendarView.Direction.PREV)
        }
    }

    fun onNewEvent(event: ActionEvent?) {
        // The first visible view can move or change the default times, for example to a selected
        // slot, before the all-day preference is applied.
        val times = getDefaultNewEventTimes()

        val maybeNewEvent = NewEventData().setStartDate(times.startDate).setEndDate(times.endDate)

        val fulldayvalue = PropertyUtils.getEnumPropertyOrDefault(EditListDefaultAlldayList.values(),
            "editdefallday", 0)
        currentlyVisibleCalendarViews[0].modifyStartDateOfNewEvent(maybeNewEvent)
        // With "editdefallday" set to ALWAYS_TIMED, an all-day proposal becomes a timed event from
        // the start of its day that lasts "editdefaultduration" minutes. With 60, the end is start
        // plus 3600000 ms.
        if (fulldayvalue == EditListDefaultAlldayList.ALWAYS_ALL_DAY) {
            maybeNewEvent.setAllDay(true)
        } else if (fulldayvalue == EditListDefaultAlldayList.ALWAYS_TIMED) {
            if (maybeNewEvent.allDay) {
                maybeNewEvent.setAllDay(false)
                maybeNewEvent.setStartDate(calendarData!!.startOfDayCalendar(maybeNewEvent.startDate))
                maybeNewEvent.setEndDate(Date(
                    maybeNewEvent.startDate.time
                        + 1000L * 60 * PropertyUtils.getIntegerProperty("editdefaultduration", 60)))
            }
        }

        calendarActionsManager.createEvent(null, maybeNewEvent)
    }

    /**
     * Rounds now up to the next full hour and adds the default duration. For example, 14:20
     * becomes 15:00 to 16:00 with the default of 60 minutes, while 14:00:30 stays 14:00, because
     * only a nonzero minute moves it up.
     */
    private fun getDefaultNewEventTimes(): DateRange {
        val times = DateRange(this)
        val date = calendarData!!.getCalendar()
        if (date.get(Calendar.MINUTE) > 0) {
            date.add(Calendar.HOUR_OF_DAY, 1)
        }
        date.set(Calendar.MINUTE, 0) // Round the date.
        date.set(Calendar.SECOND, 0)
        date.set(Calendar.MILLISECOND, 0)
        times.startDate = date.time
        date.add(Calendar.MINUTE, PropertyUtils.getIntegerProperty("editdefaultduration", 60))
        times.endDate = date.time
        return times
    }

    /**
     * Uses only the start of the default times, after the visible view has adjusted it, as the due
     * date of the new task.
     */
    fun onNewTask(event: ActionEvent?) {
        val times = getDefaultNewEventTimes()
        val maybeNewEvent = NewEventData().setStartDate(times.startDate).setEndDate(times.endDate)

        currentlyVisibleCalendarViews[0].modifyStartDateOfNewEvent(maybeNewEvent)
        calendarActionsManager.newTask(null, maybeNewEvent.startDate)
    }

    /**
     * Each view handler selects its button, turns selection sync back on, swaps the view and
     * stores its number (day 1, days 2, week 3, month 4, agenda 5, year 6, tasks 7, email 8) in
     * "startviewcurrent".
     */
    fun onDayView(button: ToggleButton) {
        button.setSelected(true)
        selectionSyncEnabled = true
        switchToCalendarView(DayView(resourceBundle, this.createProgramSettings()))
        PropertyUtils.setIntegerProperty("startviewcurrent", 1)
    }

    fun onWeekView(button: ToggleButton) {
        button.setSelected(true)
        selectionSyncEnabled = true
        switchToCalendarView(WeekView(calendarData, startDate, resourceBundle, createProgramSettings()))
        PropertyUtils.setIntegerProperty("startviewcurrent", 2)
    }

    fun onWeekViewBoxes(button: ToggleButton?) {
        button!!.setSelected(true)
        selectionSyncEnabled = true
        // When "weektwocols" is on (default true), the week view is the vertical scrolling one or
        // the boxes one. When it is off, a "weekcolnumweeks" value above 1 gives a multi-week
        // view: for example 3 shows three weeks, and 1 shows a single week of boxes.
        if (PropertyUtils.getBooleanPropertyOrDefault("weektwocols", true)) {
            if (PropertyUtils.getBooleanPropertyOrDefault("weekverticalscrollable", false)) {
                switchToCalendarView(WeekViewVerticalScrolling(this.createProgramSettings(),
                    startDate))
            } else {
                switchToCalendarView(WeekViewBoxes(this.createProgramSettings(),
                    startDate, false, true))
            }
        } else {
            val weeks = PropertyUtils.getIntegerProperty("weekcolnumweeks", 1)
            if (weeks.toInt() > 1 && !PropertyUtils.getBooleanPropertyOrDefault(
                    "weektwocols",
                    true
                )) {
                val mul = MultiWeekViewBoxes(this.createProgramSettings(),
                    startDate, false)
                mul.setProgramSettings(this.createProgramSettings(), weeks)
                switchToCalendarView(mul)
            } else {
                switchToCalendarView(WeekViewBoxes(this.createProgramSettings(),
                    startDate, false, true))
            }
        }
        PropertyUtils.setIntegerProperty("startviewcurrent", 3)
    }

    fun onMonthView(button: ToggleButton) {
        button.setSelected(true)
        selectionSyncEnabled = true
        switchToCalendarView(MonthView(startDate, this.createProgramSettings()))
        PropertyUtils.setIntegerProperty("startviewcurrent", 4)
    }

    fun onAgendaView(button: ToggleButton) {
        button.setSelected(true)
        selectionSyncEnabled = true
        switchToCalendarView(AgendaView(startDate, this.createProgramSettings()))
        PropertyUtils.setIntegerProperty("startviewcurrent", 5)
    }

    fun onYearView(button: ToggleButton?) {
        button!!.setSelected(true)
        selectionSyncEnabled = true
        // A "yearviewstyle" of 1 shows months in "yearviewcols" columns (default 6). Any other
        // value shows the standard year view.
        when (PropertyUtils.getIntegerProperty("yearviewstyle", 0)) {
            1 -> switchToCalendarView(
                YearMonthColumnsView(startDate, createProgramSettings(),
                    PropertyUtils.getIntegerProperty("yearviewcols", 6).toInt())
            )

            else -> switchToCalendarView(YearView(this.createProgramSettings(), startDate))
        }
        PropertyUtils.setIntegerProperty("startviewcurrent", 6)
    }

    fun onTasksView(button: ToggleButton) {
        button.setSelected(true)
        selectionSyncEnabled = true
        switchToCalendarView(TaskView(this.createProgramSettings()))
        PropertyUtils.setIntegerProperty("startviewcurrent", 7)
    }

    fun onEmailView(button: ToggleButton) {
        button.setSelected(true)
        selectionSyncEnabled = true
        switchToCalendarView(EmailView(
            this.createProgramSettings(), selectedMail, DisplayMode.DEFAULT, false
        ))
        PropertyUtils.setIntegerProperty("startviewcurrent", 8)
    }

    fun onSearch(event: ActionEvent?) {
        // The search view takes the current search text. Selection sync is turned off before the
        // buttons are cleared, so the toggle-group listener does not reselect the previous view.
        switchToCalendarView(SearchView(tfSearch!!.text, this.createProgramSettings()))

        // unselect all buttons without performing any action
        selectionSyncEnabled = false
        calendarViewButtons.forEach(Consumer { b: ToggleButton -> b.setSelected(false) })
    }

    private fun <T> switchToCalendarView(newCalendarView: T)
    where T : Region, T : CalendarView {
        // calendarviewpane is null when the layout holds no main calendar view. The stored root
        // layout then gets a new stack with a mainCalendarView leaf, or, with no root, the default
        // layout is rebuilt. Either way the layout is reloaded, which should recreate the pane
        // through its factory.
        if (calendarviewpane == null) {
            // Restore the layout.
            val dbs = Database.getInstance()
            val rootLayout = dbs.selectFirst(ModularLayout::class.java, "name=?", listOf<String?>("root"))
            if (rootLayout != null && rootLayout._rootNode != null) {
                Logger.getGlobal().warning("switchToCalendarView adding missing calendarpane")
                val stack = ModularLayoutStack()
                stack._nodes = ArrayList<ModularLayoutNode?>()
                stack.tabSize = 0.25
                val child = ModularLayoutNode()
                child.leafNodeId = "mainCalendarView"
                stack._nodes.add(child)
                rootLayout._rootNode._stackList.add(stack)
                Database.getInstance().save(rootLayout)
                modularLayout!!.loadLayoutFromDatabase()
            } else {
                Logger.getGlobal().severe("switchToCalendarView no root layout")
                try {
                    modularLayout!!.mainModule.clear()
                    val mainModule = modularLayout!!.mainModule
                    val t3 = mainModule.addChild(ModuleLeaf<Node>(modularLayout, "calendarList", modularLayout!!.viewsRegistry.createView("calendarList", null, NodeColorBinding())))
                    t3.weight = 0.25f
                    modularLayout!!.mainModule.insertChild(0, ModuleLeaf<Node>(modularLayout, "contactList", modularLayout!!.viewsRegistry.createView("contactList", null, NodeColorBinding())))
                    modularLayout!!.mainModule.addChild(ModuleLeaf<Node>(modularLayout, "mainCalendarView", modularLayout!!.viewsRegistry.createView("mainCalendarView", null, NodeColorBinding())))
                    val detailpane = modularLayout!!.mainModule.addChild(ModuleLeaf<Node>(modularLayout, "detailPane", modularLayout!!.viewsRegistry.createView("detailPane", null, NodeColorBinding())))
                    detailpane.weight = 0.35f
                    modularLayout!!.showHierarchy(false)
                    modularLayout!!.saveLayoutIntoDatabase()
                    modularLayout!!.loadLayoutFromDatabase()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Shows the day view through the repaired pane. The view passed to this call is then
            // placed below and replaces it.
            this.showCalendarView(CalendarViewTypes.DAY)
        }
        if (calendarviewpane != null) {
            // Old views get leaveView before they are dropped, and the new view is anchored to all
            // four edges and then given the shared actions, data, selected day and startDate.
            calendarviewpane!!.children.clear()
            for (cv in currentlyVisibleCalendarViews) {
                cv.leaveView()
            }
            currentlyVisibleCalendarViews.clear()
            currentlyVisibleCalendarViews.add(newCalendarView)
            AnchorPane.setTopAnchor(newCalendarView, 0.0)
            AnchorPane.setLeftAnchor(newCalendarView, 0.0)
            AnchorPane.setRightAnchor(newCalendarView, 0.0)
            AnchorPane.setBottomAnchor(newCalendarView, 0.0)
            calendarviewpane!!.children.add(newCalendarView)
            newCalendarView.setCalendarActionsManager(this.calendarActionsManager)
            newCalendarView.setCalendarData(calendarData)
            newCalendarView.setSelectedDayProperty(this.calendarActionsManager.selectedDayProperty())
            newCalendarView.setStartDate(startDate)
        }
        calendarActionsManager.updateDateDisplay()
    }

    fun onSettings(event: ActionEvent?) {
        onSettings(null as SettingsType?)
    }

    fun onSettings(type: SettingsType?) {
        // Only one settings window exists at a time. A showing one is brought to the front instead
        // of loading the FXML again.
        if (settingsStage != null && settingsStage!!.isShowing) {
            settingsStage!!.toFront()
        } else {
            try {
                val loader =
                    FXMLLoader(javaClass.getResource("settings.fxml"), resourceBundle)
                val settingsMenu = loader.load<Parent>()
                val settingsController =
                    loader.getController<SettingsController>()
                // Tells the settings whether the detail pane is currently attached to a scene,
                // which is the same test showDetailView uses.
                settingsController.setHasDetailPane(
                    Utils.isAttachedToScene(detailPane as Node?)
                )
                settingsController.setProgramSettings(this.createProgramSettings())
                settingsStage = Stage()
                settingsStage!!.title = resourceBundle!!.getString("settings")
                settingsStage!!.initOwner(toolbarMain!!.scene.window)
                val scene = Scene(settingsMenu, 800.0, 600.0)
                DialogUtils.styleScene(scene)
                settingsStage!!.scene = scene
                UiHelper.positionNextTo(hBoxCalendarViewButtons!!.scene.window,
                    settingsStage)

                settingsStage!!.show()
                UiHelper.keepOnScreen(settingsStage)
                // Jumps to a settings section only when one was asked for.
                if (type != null) {
                    settingsController.openSettings(type)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun onAccount(event: ActionEvent?) {
        AccountPages.openAccount(resourceBundle)
    }

    private fun createContactSyncManager() {
        val settings = this.createProgramSettings()
        // Creates the contact manager only once. Later calls keep the existing instance.
        if (ContactManager.getInstance() == null) {
            ContactManager.setInstance(ContactManager(settings))
        }
    }

    fun <T> showDetailView(pane: T, node: Node?)
    where T : Pane?, T : ViewLifecycle? {
        // With the detail pane in the main window, its current children must all agree to close.
        // Only then are they left and removed, and the new pane is added on a later pulse and
        // revealed. A null pane just empties it.
        if (Utils.isAttachedToScene(detailPane as Node?)) {
            // detail is in the main window
            this.closeViews(detailPane!!.children.iterator(), ResultCallback<Boolean> { doClose: Boolean -> if (doClose) {
                leaveViews(detailPane!!.children)
                detailPane!!.children.clear()
                if (pane != null) {
                    Logger.getGlobal().info("add detail view: " + pane.javaClass.name)
                    Platform.runLater { detailPane!!.children.add(pane) }
                }
                UiHelper.revealDetailPane(detailPane)
            }})
        } else {
            // details is in a window
            val indet = PropertyUtils.getBooleanPropertyOrDefault("detailindwin", false)

            // If the setting is one, force a new window.
            if (indet) {
                detailWindow = null
            }

            // Uses the window of the node if there is one.
            if (node != null && node.getScene() != null) {
                detailWindow = node.getScene().getWindow() as Stage?
            }


            if (detailWindow == null) {
                if (pane != null) {
                    pane.setIsInPopUpWindow(true)
                    // The size comes from "detailstagesize" (default "500;800") with minimums of
                    // 500 by 400. For example, a stored "300;900" gives 500 by 900. A close
                    // request goes through closeDetails and is consumed, so the window does not
                    // close by itself.
                    val size = PropertyUtils.getIntArrayProperty("detailstagesize", "500;800", 2)
                    detailWindow = DialogUtils.showNodeDialog(resourceBundle!!.getString("editview"),
                        pane, Math.max(size[0], 500).toDouble(), Math.max(size[1], 400).toDouble(), true,
                        toolbarMain!!.scene.window, toolbarMain!!.scene.window)
                    PropertyUtils.bindStageSize(detailWindow, "detailstagesize", "500;800")
                    detailWindow!!.scene.window.onCloseRequest = EventHandler { evt: WindowEvent ->
                        calendarActionsManager.closeDetails((evt.target as Stage).scene.root)
                        evt.consume()
                    }
                }
            } else {
                // An existing window's root must agree to close first. A null pane then hides and
                // forgets the window, while any other pane becomes the new root, in non-popup
                // mode.
                this.closeViews(Collections.singletonList<Node>(detailWindow!!.scene.root).iterator(),
                    ResultCallback<Boolean> { b: Boolean ->
                        if (b) {
                            leaveViews(Collections.singletonList<Node>(detailWindow!!.scene.root))
                            if (pane == null) {
                                detailWindow!!.hide()
                                detailWindow = null
                            } else {
                                pane.setIsInPopUpWindow(false)
                                detailWindow!!.scene.root = pane
                                UiHelper.keepOnScreen(detailWindow)
                                detailWindow!!.toFront()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Calls leaveView on each node that is a ViewLifecycle. Other nodes are skipped.
     */
    private fun leaveViews(list: List<Node>) {
        for (n in list) {
            if (n is ViewLifecycle) {
                n.leaveView()
            }
        }
    }

    // Asks the views one after the other whether they can be closed.
    private fun closeViews(iterator: Iterator<Node>, callback: ResultCallback<Boolean>) {
        // Stops at the first ViewLifecycle and continues with the same iterator only from its
        // canBeClosed callback. The callback is called with true once the iterator is used up. If
        // any view answers false, it is never called, so the caller's closing steps do not run.
        var all = true
        while (iterator.hasNext()) {
            val n = iterator.next()
            if (n is ViewLifecycle) {
                n.canBeClosed { b: Boolean ->
                    if (b) {
                        this@Controller.closeViews(iterator, callback)
                    }
                }

                all = false
                break
            }
        }
        if (all) {
            callback.finished(true)
        }
    }

    fun onSyncAll(event: ActionEvent?) {
        this.onSyncAll(true, SyncType.SYNC_MANUAL)
    }

    fun onSyncAll(showprogress: Boolean, type: SyncType) {
        val w = getSyncWindow(showprogress)
        // While a sync is still running, it does not start another and only brings the sync window
        // forward. Otherwise calendars, tasks, contacts and mail start in that order, and a mail
        // error is shown only when progress is visible.
        if (w.isSyncRunning == false) {
            onSync(showprogress, type)
            this.onSyncTasks(showprogress, type)
            this.onSyncContacts(showprogress)
            try {
                this.onSyncEmails(showprogress)
            } catch (e: Exception) {
                e.printStackTrace()
                if (showprogress) {
                    DialogUtils.showError("Sync All", e)
                }
            }
        } else {
            if (showprogress) {
                getSyncWindow(showprogress).toFront()
            }
        }
    }

    fun onSync(event: ActionEvent?) {
        this.onSync(true, SyncType.SYNC_MANUAL)
    }

    fun onSync(showprogress: Boolean, type: SyncType) {
        // Calendar sync always passes the shared sync window, even when progress is not shown, so
        // later calls can find it running.
        syncManager!!.syncAllWithProgress(showprogress, type, null, getSyncWindow(showprogress),
            toolbarMain!!.scene.window)
    }

    fun runUploadTasks() {
        // Starts an upload-only sync, updates the task accounts on a worker thread, and then stops
        // the sync on the FX thread.
        syncManager!!.sync(SyncType.SYNC_UPLOAD_ONLY)
        Thread {
            calendarData!!.getNetworkService().updateAccounts(UiUtils<Any>(), ConvertTranslations())
            Platform.runLater { syncManager!!.stopSync() }
        }.start()
    }

    fun onSyncTasks(actionEvent: ActionEvent?) {
        this.onSyncTasks(true, SyncType.SYNC_MANUAL)
    }

    fun onSyncTasks(showprogress: Boolean, type: SyncType) {
        var progress: SyncTasksProgressView? = null

        // A progress view is added only when a visible account exists that is neither local nor
        // macOS. pprogress is a val copy of that result for the background task, and the task uses
        // the shared backgroundExecutor.
        val tasksExist =
            ArrayList<TasksAccount>(calendarData!!.getNetworkService().getAccounts())
                .any { t: TasksAccount -> t.accountType != TasksAccountType.LOCAL && t.isVisible && t.accountType != TasksAccountType.MACOS }
        if (tasksExist) {
            // a sync window is displayed
            val w = getSyncWindow(showprogress)
            progress = SyncTasksProgressView(this.createProgramSettings(), w)
            w.addSyncProgressView(progress)
        }
        val pprogress = progress

        CalendarDataManager.backgroundExecutor.submit(Runnable {
            try {
                calendarData!!.getNetworkService().syncAccounts(UiUtils<Any>(),
                    false, ConvertTranslations(), pprogress, this.createProgramSettings(), type)
                // Both the success message and any exception text go to the progress view when
                // there is one. Without one, an error is only printed.
                pprogress?.syncProgressMsg(resourceBundle!!.getString("finished"))
            } catch (error: Exception) {
                error.printStackTrace()
                // print exception into progress view
                pprogress?.syncProgressMsg(error.getLocalizedMessage())
            }
        })
    }

    private fun getSyncWindow(showprogress: Boolean): SyncMultiWindow {
        // Reuses the window while its scene is still showing. Otherwise a new window and stage are
        // built, but the stage is shown only when progress is wanted, so hidden syncs still have a
        // window to attach progress views to.
        if (null != syncWindow && null != syncWindow!!.getScene() && syncWindow!!.scene.window.isShowing) {
            if (showprogress) {
                syncStage!!.toFront()
            }
        } else {
            syncWindow = SyncMultiWindow(this.createProgramSettings())

            syncStage = Stage()
            syncStage!!.title = resourceBundle!!.getString("sync")
            syncStage!!.initOwner(toolbarMain!!.scene.window)
            val scene = Scene(syncWindow, 800.0, 400.0)
            DialogUtils.styleScene(scene)
            syncStage!!.scene = scene
            if (showprogress) {
                UiHelper.positionNextTo(toolbarMain!!.scene.window,
                    syncStage)
                syncStage!!.show()
                syncStage!!.toFront()
            }
        }
        return syncWindow!!
    }

    private fun getExchangeContactSyncManager(a: Account, syncContactsProgressView: SyncContactsProgressView?): ExchangeContactSync {
        // The key joins pk and username, for example pk 12 and "a@b" give "12a@b". A new manager
        // also starts a push subscription on its own thread. An existing manager has its progress
        // view replaced by the given one, which may be null.
        synchronized(exchangeContactSyncManagers) {
            val key = a.pk.toString() + a.username
            val existing = exchangeContactSyncManagers.get(key)
            if (existing == null) {
                // Creates a sync manager and starts watching for changes in the background.
                val created = ExchangeContactSync(a, syncContactsProgressView, this.createProgramSettings())
                Thread {
                    ExchangePushSubscriber(created, ExchangeContactFolderListener(created, this.createProgramSettings()))
                }.start()
                exchangeContactSyncManagers.put(key, created)
                return created
            } else {
                existing.progressView = syncContactsProgressView
                return existing
            }
        }
    }

    fun onSyncContacts(actionEvent: ActionEvent?) {
        this.onSyncContacts(true)
    }

    fun onSyncContacts(showprogress: Boolean) {
        val w = getSyncWindow(showprogress)
        val progress = SyncContactsProgressView(this.createProgramSettings(), w, toolbarMain!!.scene.window)
        w.addSyncProgressView(progress)

        // Works through every account marked for contact sync. Changes are always uploaded first,
        // and downloading is skipped when "contactssyncuploadonly" is on. A failure is added to
        // the progress view under the account name and the loop goes on.
        val t = Thread {
            val exceptionHandler = ContactSyncChanges()
            // Iterate through all calendar data and process the ones that are set to sync.
            val ac = ArrayList(AccountManager.getInstance(resourceBundle).accounts)
            for (account in ac) {
                if (account.isSyncContacts) {
                    try {
                        val skipDownload = PropertyUtils.getBooleanPropertyOrDefault("contactssyncuploadonly", false)
                        if (account.accountType == AccountType.GOOGLE_CALENDAR && account._isHasContactsScope()) {
                            progress.syncAccount(account)
                            val ds =
                                ContactsSync(
                                    account, progress)

                            // Ensure we have a valid access token
                            if (!Date().before(ds.account.oauth2expireson)) {
                                val refreshtoken = ds.account.getOauth2refreshtoken(UiUtils<Any>())
                                val keyversion = KeyVersion.values()[ds.account.oauth2keyversion]
                                val newkey = GoogleTokenClient.fetchAccessToken(null, refreshtoken, null, keyversion)
                                if (newkey != null) {
                                    ds.account.setOauth2accesstoken(newkey.accessToken, UiUtils<Any>())
                                    ds.account.oauth2expireson = Date(Date().time + (newkey.expiresIn - 10) * 1000L)
                                    Database.getInstance().save(ds.account)
                                } else {
                                    throw TokenRefreshException()
                                }
                            }
                            ds.uploadChangedContacts(resourceBundle!!, exceptionHandler)
                            if (!skipDownload) {
                                ds.syncContacts(resourceBundle!!, exceptionHandler)
                            }
                        } else if (account.accountType == AccountType.EXCHANGE_EWS_CALENDAR) {
                            progress.syncAccount(account)
                            val exManager = getExchangeContactSyncManager(account, progress)
                            exManager.uploadContactChanges(exceptionHandler)
                            if (!skipDownload) {
                                exManager.syncContacts(FolderIdHolder(), exceptionHandler)
                            }
                        } else if (account.accountType === AccountType.CARDDAV_CALENDAR) {
                            progress.syncAccount(account)
                            val synchronizer = CardDavContactsSync(account.username,
                                account.getPassword(UiUtils<Any>()),
                                account.url,
                                account.isIgnoreSSLHostProblems, this.createProgramSettings(), account)
                            synchronizer.uploadLocalChanges(exceptionHandler)
                            if (!skipDownload) {
                                synchronizer.syncDownChanges(exceptionHandler)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        progress.addMessage(account.displayName + ": " + e.localizedMessage)
                    }
                }
            }

            PrileLiaHelper.logInfo("Contacts", "Sync finished")
            // Reloads the cached contacts on the FX thread.
            DialogUtils.runAndWait(
                ResultSupplier<String> {
                    ContactManager.getInstance()!!.contactCache.contactDatabaseObjectsCache.reload()
                    ContactManager.getInstance()!!.groupCache.refreshGroups()
                    ContactManager.getInstance()!!.changeTracker.notifyAll(exceptionHandler)
                    ""
                })
            progress.addMessage(resourceBundle!!.getString("finished"))
            progress.syncFinished()
            calendarData!!.setContactsChanged(true)
        }
        t.start()
    }

    fun onSyncEmails(event: ActionEvent?) {
        try {
            // A MessagingException whose cause is an SSL handshake failure gets a specific message
            // about an encrypted connection. All other failures get the generic error dialog.
            this.onSyncEmails(true)
        } catch (mex: MessagingException) {
            mex.printStackTrace()
            val cause = mex.cause
            if (cause !is SSLHandshakeException) {
                DialogUtils.showError("Sync Emails", mex)
            } else {
                DialogUtils.showError("SSL handshake error. It wasn't possible to create an encrypted connection to the mail server. Have you maybe installed Avast or another virus scanner that infiltrates SSL connections?")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showError("Sync Emails", e)
        }
    }

    fun onSyncEmails(showprogress: Boolean) {
        // Without mail accounts, it returns before any window or progress view is created.
        if (MailManager.getAccountsStore().accountStore.items.size == 0) {
            // No mail accounts.
            return
        }

        // Removes sender addresses and aliases of accounts that no longer exist.
        val accountIds: MutableSet<Any?> = MailManager.getAccountsStore().accountStore.items.stream()
            .map<Any?>(Function { obj: MailAccount -> obj.pk })
            .collect(Collectors.toSet<Any?>())
        // Sender addresses and stored aliases whose account pk is no longer in the store are
        // removed before syncing.
        MailManager.getAccountsStore().senderAddresses.senderAddresses.removeIf { address: MailSenderAddress -> !accountIds.contains(address.fkMailAccount) }

        val dbs = Database.getInstance()
        dbs.selectWhere(MailAlias::class.java, "1=1", null).forEach(Consumer { alias: MailAlias ->
            if (!accountIds.contains(alias.fkMailAccount)) Database.getInstance().deleteEntity(alias)
        })

        // Start one thread.
        val w = getSyncWindow(showprogress)
        val progress = SyncMailsProgressView(this.createProgramSettings(), w)
        w.addSyncProgressView(progress)
        val t = Thread {
            try {
                // The sync options tell MailManager whether a folder tree module is in the layout.
                // progress.syncFinished runs in every case, and an auth failure opens the mail
                // error window instead of the generic error.
                MailManager.syncMails(progress,
                    MailSyncOptions(false,
                        modularLayout!!.containsModuleType(
                            MailFolderTreeView::class.java)))
                progress.addMessage(resourceBundle!!.getString("finished"))
            } catch (authError: MailAuthException) {
                AppWindows.showMailError(authError.details, this.createProgramSettings(),
                    calendarviewpane!!.scene.window)
            } catch (e: Exception) {
                DialogUtils.showError("Sync Emails", e)
            } finally {
                progress.syncFinished()
            }
        }
        t.start()
    }

    fun onAgendaView(event: ActionEvent?) {
        onAgendaView(agendaButton!!)
    }

    fun onDayView(event: ActionEvent?) {
        this.onDayView(dayButton!!)
    }

    fun onWeekView(event: ActionEvent?) {
        this.onWeekView(weekButton!!)
    }

    fun onWeekViewBoxes(event: ActionEvent?) {
        this.onWeekViewBoxes(weekBoxesButton)
    }

    fun onMonthView(event: ActionEvent?) {
        this.onMonthView(monthButton!!)
    }

    fun onYearView(event: ActionEvent?) {
        onYearView(yearButton)
    }

    fun checkLicense() {
        // Fetches the license status on an IO thread and handles it on the FX thread. A
        // successful, known state is saved to the "lstat", "lupdunt", "lfirst" and "llast" keys.
        // An error or an unknown state falls back to the values saved last time.
        Single.fromCallable { LicenseServerManager.fetchLicenseStatus() }
            .subscribeOn(Schedulers.io())
            .observeOn(JavaFxScheduler.platform())
            .subscribe(BiConsumer { value: LicenseStatus?, throwable: Throwable? ->
                var result: LicenseState = LicenseState.LICENSE_UNKNOWN
                var lupdatesuntil: Long? = null
                var lfirst: String? = null
                var llast: String? = null
                try {
                    result = value?.state ?: result
                    lupdatesuntil = value?.updatesUntil
                    lfirst = value?.firstName
                    llast = value?.lastName
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (throwable == null && result != LicenseState.LICENSE_UNKNOWN) {
                    PropertyUtils.setIntegerProperty("lstat", result.ordinal)
                    PropertyUtils.setLongProperty("lupdunt", lupdatesuntil ?: 0L)
                    PropertyUtils.setProperty("lfirst", value!!.firstName)
                    PropertyUtils.setProperty("llast", value!!.lastName)
                } else {
                    throwable?.printStackTrace()
                    // Get stored values.
                    result = LicenseState.values()[PropertyUtils.getIntegerProperty("lstat", PropertyUtils.licenseUnknownState).toInt()]
                    lupdatesuntil = PropertyUtils.getLongProperty("lupdunt", 0L)
                    lfirst = PropertyUtils.getProperty("lfirst")
                    llast = PropertyUtils.getProperty("llast")
                }

                // With no license or an unknown state, the buy button is shown and ExpiryCheckTask
                // starts at once on a daemon timer.
                when (result) {
                    LicenseState.NO_LICENSE, LicenseState.LICENSE_UNKNOWN -> {
                        // Checks the license again every five minutes.
                        Timer(true).schedule(ExpiryCheckTask(this), 0L, 300000L)
                        DialogUtils.setNodeVisible(buttonBuy, true)
                    }

                    LicenseState.LICENSE_WITH_UPDATES, LicenseState.LICENSE_BUT_UPDATES_EXPIRED -> {
                        // The updates must cover the date of this version.
                        if (lupdatesuntil != null && lupdatesuntil > java.lang.Long.parseLong(VERSION_DATE)) {
                            val licenseTo: String?
                            if (StringUtils.isBlank(lfirst) && StringUtils.isBlank(llast)) {
                                licenseTo = "Licensed"
                            } else {
                                licenseTo = resourceBundle!!.getString("licensedfor") + " " +
                                    StringUtils.trim(StringUtils.defaultString(lfirst) + " " + StringUtils.defaultString(llast))
                            }
                            Platform.runLater{
                                // The title reads "lupdunt" again and adds the expired note when
                                // that time lies before now.
                                val lUpdateUntil = PropertyUtils.getLongProperty("lupdunt", 0L)
                                val exp = if (Date(lUpdateUntil).before(Date())) {
                                    "$licenseTo (Update period expired)"
                                } else licenseTo
                                mainWindowTitle = DialogUtils.formatTitle(exp)
                                if (calendarviewpane!!.scene != null) {
                                    val stage = calendarviewpane!!.scene.getWindow() as Stage
                                    stage.title = mainWindowTitle
                                }
                            }
                        } else {
                            // Force update. Show that the current version is outdated.
                            val alert = Alert(AlertType.ERROR)
                            alert.contentText = resourceBundle!!.getString("versiontoonew")

                            val buttonTypeExitApp = ButtonType(resourceBundle!!.getString("exit"))
                            val buttonTypeExtendLicense = ButtonType(
                                resourceBundle!!.getString(
                                    "extendlicense"
                                )
                            )
                            val buttonTypeContactSupport =
                                ButtonType(resourceBundle!!.getString("support"))

                            alert.buttonTypes.setAll(
                                buttonTypeExitApp,
                                buttonTypeContactSupport,
                                buttonTypeExtendLicense
                            )

                            val result1 = alert.showAndWait()

                            if (result1.isPresent) {
                                if (result1.get() == buttonTypeExtendLicense) {
                                    AccountPages.extendLicense(resourceBundle)
                                }
                                if (result1.get() == buttonTypeContactSupport) {
                                    Browser.openURLWithSystemBrowser(
                                        URIBuilder()
                                        .setScheme("mailto")
                                        .setPath(SUPPORT_EMAIL_ADDRESS)
                                        .addParameter(
                                            "subject",
                                            StringUtils.defaultString(SUPPORT_EMAIL_SUBJECT)
                                        )
                                        .addParameter("body", StringUtils.defaultString("")).build()
                                    )
                                }
                            }
                            closeApp()
                        }
                    }

                    else -> {
                    }
                }
            })
    }

    /**
     * Shows the error's localized message without blocking the caller.
     */
    fun showErrorAlert(error: Throwable) {
        val alert: Alert = Alert(AlertType.ERROR)
        alert.title = "Error"
        alert.headerText = "Unfortunately an error has occurred."
        alert.contentText = error.localizedMessage
        alert.show()
    }

    fun isDetailPaneInMainWindow(): Boolean {
        return Utils.isAttachedToScene(detailPane as Node?)
    }

    /**
     * The sound plays only when "reminderssound" is on and the configured file exists. An
     * unsupported format shows an error, and the popup opens anyway. reminderStage must be set
     * before this is called, since its bounds are bound to "rempopupstage".
     */
    fun showReminderPopup() {
        if (PropertyUtils.getBooleanPropertyOrDefault("reminderssound", false)) {
            val soundFile = File(PropertyUtils.getPropertyOrDefault("remindersoundfile", ""))
            try {
                if (soundFile.exists()) {
                    val media = Media(soundFile.toURI().toString())
                    val mediaPlayer = MediaPlayer(media)
                    mediaPlayer.play()
                }
            } catch (ex: MediaException) {
                ex.printStackTrace()
                DialogUtils.showError(resourceBundle!!.getString("mediaunsupportedsound") + " " + soundFile.getAbsolutePath())
            }
        }

        PropertyUtils.bindStageBounds(reminderStage, "rempopupstage", "-1;-1;600;400", 50, 50, false)
        reminderStage!!.show()
        reminderStage!!.toFront()
    }

    /**
     * Process-wide state shared with other classes. openURL and openFile hold a pending open
     * request until handleOpenRequests consumes and clears them.
     */
    companion object Access {
        @JvmField
        var myTrayIcon: AppTrayIcon? = null

        @JvmField
        var noUpdates: Boolean = false

        @JvmField
        var openURL: String? = null

        @JvmField
        var openFile: String? = null

        /**
         * Point in time (epoch milliseconds) at which the beta expires.
         */
        const val BETA_EXPIRATION: Long = 1714564800000L
        const val IS_BETA: Boolean = true

        /**
         * Compared as a number with the licensed updates end time in checkLicense.
         */
        const val VERSION_DATE: String = "1711879345820"

        @JvmField
        var localSyncServer: LocalSyncServer? = null

        @JvmField
        var controllerWindow: Controller? = null

        @JvmField
        var primaryStage: Stage? = null
        const val SUPPORT_EMAIL_ADDRESS = "support@vendor.example"
        const val SUPPORT_EMAIL_SUBJECT = "Calendar App"

        /**
         * A nonzero "startview" wins over the last used view. A value outside 1 to the number of
         * view types falls back to 1. For example, 0 with "startviewcurrent" at 3 gives
         * values()[2], while 99 gives values()[0].
         */
        @JvmStatic
        fun getStartViewType(): CalendarViewTypes {
            var startview = PropertyUtils.getIntegerProperty("startview", 0).toInt()
            if (startview == 0) {
                startview = PropertyUtils.getIntegerProperty("startviewcurrent", 0)
            }
            if (startview <= 0 || startview > CalendarViewTypes.values().size) {
                startview = 1
            }
            return CalendarViewTypes.values()[startview - 1]
        }

        /**
         * ExitTask is scheduled 5000 ms ahead on a non-daemon Timer, before the windows, tray icon
         * and primary stage are closed. primaryStage must be set.
         */
        @JvmStatic
        fun closeApp() {
            Timer().schedule(ExitTask(), 5000L)

            AppWindows.closeAll(Controller.primaryStage)

            if (Controller.myTrayIcon != null) Controller.myTrayIcon!!.remove()
            Controller.primaryStage!!.close()
        }
    }

    /** Brings calendar changes to the servers and the views. */
    val calendarUpdater = CalendarUpdater(this)

    /** Reloads the shown calendar views, after the data changed or the day began. */
    fun refreshCalendarViews() {
        // Works on a copy, so views that change the list while reloading do not disturb the loop.
        // The reload always runs on the FX thread.
        Platform.runLater { ArrayList(currentlyVisibleCalendarViews).forEach { it.reloadData() } }
    }
}
