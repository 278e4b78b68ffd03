/*
 * Builds and drives an editing pane for an Exchange meeting event. It offers the user's response,
 * the categories, the reminders, the privacy and the free/busy status. The constructor creates the
 * privacy and free/busy toggle buttons, then calls buildList, which adds each section to paneRows
 * in a fixed order; three sections can be switched off by boolean properties. onSave copies the
 * selections and reminder rows back into the same event object, saves it, clears its notification,
 * refreshes the views and closes the editor. allowClose decides whether canBeClosed answers at
 * once or defers to the base class.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.model.getEventColor
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SegmentedButton
import com.prilelia.desktop.view.ToggleButtonWithItem
import com.prilelia.desktop.view.custom.BasePaneRowsConfirmCancelSidebarView
import com.prilelia.desktop.view.detail.ExchangeCategoriesOfEvent
import com.prilelia.desktop.view.modularlayout.LayoutContext

import java.net.URL
import java.util.ResourceBundle

import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.text.TextFlow
import javafx.util.Callback

import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType

/**
 * Edits the given event object in place. programSettings supplies the bundle, the database and the
 * actions used to refresh views and close the editor.
 */
class ExchangeMeetingEditView(val event: Event, val programSettings: LayoutContext, runnable: Runnable?) : BasePaneRowsConfirmCancelSidebarView(programSettings.bundle), Initializable {
    @FXML
    var rowAddReminder: HBox? = null
    /**
     * Stays null when the "editsecpriv" section is turned off. onSave then leaves the event's
     * visibility untouched.
     */
    private var visibilitySegments: SegmentedButton<ToggleButtonWithItem<SimpleEvent.VisibilityType>>? = null
    /**
     * Stays null when the "editsecfreebusy" section is turned off. onSave then leaves the event's
     * transparency untouched.
     */
    private var transparencySegments: SegmentedButton<ToggleButtonWithItem<SimpleEvent.TransparencyType>>? = null
    /**
     * Clicking it opens the category selector; it is refreshed after each selection.
     */
    private var categoriesView: ExchangeCategoriesOfEvent? = null

    @FXML
    var buttonSave: Button? = null

    @FXML
    var buttonCancel: Button? = null

    @FXML
    var hBoxTitle: HBox? = null

    @FXML
    var labelTitle: TextFlow? = null

    /**
     * These four buttons go into transparencySegments in this order, so their indices 0 to 3 are
     * the values passed to setSelected in buildList.
     */
    private var showMeAsBusyButton: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private var showMeAsFreeButton: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private var showMeAsTentativeButton: ToggleButtonWithItem<SimpleEvent.TransparencyType>
    private var showMeAsAway: ToggleButtonWithItem<SimpleEvent.TransparencyType>

    /**
     * These five buttons go into visibilitySegments in this order, giving the indices 0 to 4 used
     * in buildList.
     */
    private var privacyButtonDefault: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private var privacyButtonPublic: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private var privacyButtonPrivate: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private var privacyButtonConfidential: ToggleButtonWithItem<SimpleEvent.VisibilityType>
    private var privacyButtonPersonal: ToggleButtonWithItem<SimpleEvent.VisibilityType>

    /**
     * Holds one row per reminder loaded in buildList, so that onSave can ask each row to write its
     * changes into the event.
     */
    val reminderRows: MutableList<ReminderRow> = mutableListOf()

    /**
     * Darf das Fenster geschlossen werden?
     */
    var allowClose = true
    /**
     * Ctrl+R, or Cmd+R on macOS, because SHORTCUT_DOWN follows the platform's shortcut key; it is
     * shown beside the reminders heading.
     */
    private val keyCombinationReminders = KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)

    init {
        val bundle = programSettings.bundle

        showMeAsBusyButton = ToggleButtonWithItem(bundle.getString("busy"), SimpleEvent.TransparencyType.OPAQUE)
        showMeAsFreeButton = ToggleButtonWithItem(bundle.getString("free"), SimpleEvent.TransparencyType.TRANSPARENT)
        showMeAsTentativeButton = ToggleButtonWithItem(ContactTextUtils.capitalizeFirst(bundle.getString("tentative")), SimpleEvent.TransparencyType.TENTATIVE)

        showMeAsAway = ToggleButtonWithItem(ContactTextUtils.capitalizeFirst(bundle.getString("away")), SimpleEvent.TransparencyType.OUTLOOK_AWAY)

        privacyButtonDefault = ToggleButtonWithItem(bundle.getString("privacySelectChoices0"), SimpleEvent.VisibilityType.DEFAULT)
        privacyButtonPublic = ToggleButtonWithItem(bundle.getString("privacySelectChoices1"), SimpleEvent.VisibilityType.PUBLIC)
        privacyButtonPrivate = ToggleButtonWithItem(bundle.getString("privacySelectChoices2"), SimpleEvent.VisibilityType.PRIVATE)
        privacyButtonConfidential = ToggleButtonWithItem(bundle.getString("privacySelectChoices3"), SimpleEvent.VisibilityType.CONFIDENTIAL)
        privacyButtonPersonal = ToggleButtonWithItem(bundle.getString("privacySelectChoices4"), SimpleEvent.VisibilityType.PERSONAL)

        // Must run after the buttons above exist, because buildList places them into the segmented
        // buttons.
        buildList()
    }

    override fun initialize(location: URL?, resources: ResourceBundle) {
    }

    private fun buildList() {
        val bundle = programSettings.bundle

        // Supplies both the title bar colour and the account key for the categories view.
        val calendar = programSettings.database.getCalendarOf(event)

        // A pending response that is not yet uploaded takes precedence over the stored one. A null
        // or 0 value counts as nothing pending, e.g. 0 falls back to getExchangeMyResponseType().
        val myResponseForUpload = event.getExchangeResponseTypeToUpload()
        val mrt = MeetingResponseType.values()
        // The chosen number is used as an index into MeetingResponseType.values(), i.e. as the
        // enum ordinal.
        val myResponse = mrt[if (myResponseForUpload != null && myResponseForUpload > 0) myResponseForUpload else event.getExchangeMyResponseType()]

        // The title font comes from the "detailfonttitle" property, with the given spec as
        // fallback.
        DialogUtils.setTitleText(labelTitle, event.getDisplayTitle(programSettings.database), PropertyUtils.getFontProperty("detailfonttitle", "20:0:Normal:Roboto"), Color.WHITE)
        // Keeps the coloured title bar in the same left-to-right or right-to-left direction as its
        // text.
        hBoxTitle!!.nodeOrientation = labelTitle!!.nodeOrientation
        val eventColor = DialogUtils.colorToHex(getEventColor(event, true, calendar, false))
        // The one hex colour is used both as the background and as the custom -fx-calendar-color
        // variable.
        hBoxTitle!!.style = String.format("-fx-background-color: #%s;" +
                "-fx-calendar-color: #%s;" +
                "-fx-padding: 20px 10px 5px 10px;", eventColor, eventColor)

        paneRows.addSpacer(16)

        // These three are always offered. UNKNOWN is added only when the user has not answered
        // yet.
        val responses: MutableList<Response> = mutableListOf(Response.YES, Response.MAYBE, Response.NO)

        // Falls keine Antwort vorliegt, wird die Option "Unbekannt" vorne eingefügt.
        if (myResponse == MeetingResponseType.NoResponseReceived || myResponse == MeetingResponseType.Unknown) {
            responses.add(0, Response.UNKNOWN)
        }
        val combo = ComboBox<Response>(FXCollections.observableArrayList(responses))
        // Renders each list entry as the localized text of its bundle key; an empty cell gets
        // empty text.
        combo.cellFactory = Callback<ListView<Response>, ListCell<Response>> {
            object: ListCell<Response>() {
                override fun updateItem(item: Response?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty || item == null) {
                        text = ""
                    } else {
                        text = bundle.getString(item.stringResourceId)
                    }
                }
            }
        }
        // The converter supplies the text of the closed combo box's own display cell.
        combo.converter = ResponseStringConverter(bundle)

        // The listener is attached before the initial select below. That select therefore also
        // fires it once, with oldValue null.
        val responseSelectionHandler = ResponseChangeListener(this)
        combo.selectionModel.selectedItemProperty().addListener(ChangeListener<Response> { observable, oldValue, newValue ->
            responseSelectionHandler.invoke(observable, oldValue, newValue)
        })
        // Every other response type, including NoResponseReceived and Unknown, is shown as
        // UNKNOWN.
        val initialResponse = when (myResponse) {
            MeetingResponseType.Accept -> Response.YES
            MeetingResponseType.Tentative -> Response.MAYBE
            MeetingResponseType.Decline -> Response.NO
            else -> Response.UNKNOWN
        }
        combo.selectionModel.select(initialResponse)

        val response = HBox(5.0, Label(bundle.getString("yourresponse")), combo)
        response.alignment = Pos.BASELINE_LEFT
        paneRows.addNode(response)

        paneRows.addSpacer(8)

        // Kategorien
        categoriesView = ExchangeCategoriesOfEvent(event, calendar.fkAccount, programSettings, true)
        categoriesView!!.padding = Insets(5.0)
        // The lambda parameter is named event and shadows the field, so the field is reached
        // through this@ExchangeMeetingEditView. The getter and setter lambdas let the selector
        // read and write the event's category string directly. The final callback re-reads the
        // account key and redraws the view.
        categoriesView!!.onMouseClicked = EventHandler<MouseEvent> { event: MouseEvent ->
            val databaseAccount = programSettings.database.getAccountOf(this@ExchangeMeetingEditView.event)
            AppUtils.showExchangeCategoriesSelector(databaseAccount.pk, ExchangeCategory.AccountType.CALENDAR, categoriesView!!.scene.window, { this@ExchangeMeetingEditView.event.exchangeCategories }, { updateCategories: String -> this@ExchangeMeetingEditView.event.setExchangeCategories(updateCategories) }) {
                categoriesView!!.refresh(this@ExchangeMeetingEditView.event, programSettings.database.getAccountOf(this@ExchangeMeetingEditView.event).pk)
            }
        }
        paneRows.addNode(categoriesView)

        // Erinnerungen
        if (PropertyUtils.getBooleanPropertyOrDefault("editsecrem", true)) {
            val labelReminders = bundle.getString("reminders")
            // Heading row for the reminders, showing the Ctrl/Cmd+R shortcut.
            paneRows.addShortcutRow(labelReminders, keyCombinationReminders)

            val reminders = event.getReminders(ConvertTranslations(), programSettings.database)

            // Erinnerungen bearbeiten
            for (r in reminders) {
                // Each row removes itself through ReminderRemovalListener, which gets this view so
                // it can update reminderRows and the pane.
                val row = ReminderRow(r, event, programSettings.database, bundle)
                row.setDeletedListener(ReminderRemovalListener(this))
                reminderRows.add(row)
                paneRows.addNode(row)
            }

            // Zeile "Erinnerung hinzufügen"
            rowAddReminder = HBox(5.0)
            // The add row sits after all existing reminder rows.
            rowAddReminder!!.alignment = Pos.BASELINE_LEFT
            rowAddReminder!!.padding = Insets(2.0, 0.0, 0.0, 0.0)
            paneRows.addNode(rowAddReminder)

            rowAddReminder!!.children.add(Label((bundle.getString("edit_reminder_add"))))
            rowAddReminder!!.children.add(DialogUtils.createButton(bundle.getString("popup"), AddReminderHandler2(this, bundle)))
            // Visible only when the event had no reminders; an event with one or more reminders
            // starts with it hidden.
            DialogUtils.setNodeVisible(rowAddReminder, reminders.size <= 0)
        }

        // Missing properties default to true, so every section shows unless switched off.
        if (PropertyUtils.getBooleanPropertyOrDefault("editsecpriv", true)) {
            // Sichtbarkeit
            visibilitySegments = SegmentedButton(privacyButtonDefault, privacyButtonPublic, privacyButtonPrivate, privacyButtonConfidential, privacyButtonPersonal)
            visibilitySegments!!.setSegmentsFillWidth(true)
            // The index must match the button order at creation; DEFAULT and any unlisted value
            // select index 0.
            when (event.getVisibility()) {
                SimpleEvent.VisibilityType.PUBLIC -> visibilitySegments!!.setSelected(1)
                SimpleEvent.VisibilityType.PRIVATE -> visibilitySegments!!.setSelected(2)
                SimpleEvent.VisibilityType.CONFIDENTIAL -> visibilitySegments!!.setSelected(3)
                SimpleEvent.VisibilityType.PERSONAL -> visibilitySegments!!.setSelected(4)
                else -> visibilitySegments!!.setSelected(0)
            }

            paneRows.addLabel(bundle.getString("edit_privacy"))
            paneRows.addNode(visibilitySegments)
        }

        if (PropertyUtils.getBooleanPropertyOrDefault("editsecfreebusy", true)) {
            transparencySegments = SegmentedButton(showMeAsBusyButton, showMeAsFreeButton, showMeAsTentativeButton, showMeAsAway)
            transparencySegments!!.setSegmentsFillWidth(true)
            // OPAQUE and any unlisted value select index 0, the "busy" button.
            when (event.getTransparency()) {
                SimpleEvent.TransparencyType.TRANSPARENT -> transparencySegments!!.setSelected(1)
                SimpleEvent.TransparencyType.TENTATIVE -> transparencySegments!!.setSelected(2)
                SimpleEvent.TransparencyType.OUTLOOK_AWAY -> transparencySegments!!.setSelected(3)
                else -> transparencySegments!!.setSelected(0)
            }
            paneRows.addLabel(bundle.getString("edit_showMeAs"))
            paneRows.addNode(transparencySegments)
        }
    }

    /**
     * The order matters: the fields and reminders are written into the event before saveEvent, the
     * views refresh after the save, and allowClose is set before editEvent(null) closes the
     * editor.
     */
    public fun onSave() {
        val database = programSettings.database

        // The cast recovers the typed button, so its item can be stored as the visibility.
        visibilitySegments?.apply {
            event.setVisibility((this.selectedButton as ToggleButtonWithItem<SimpleEvent.VisibilityType>).item)
        }

        transparencySegments?.apply {
            event.setTransparency((this.selectedButton as ToggleButtonWithItem<SimpleEvent.TransparencyType>).item)
        }
        // Erinnerungen
        event.isUseGCReminders = false
        // Each row writes its reminder into the event. This happens after isUseGCReminders is
        // turned off and before saveEvent, so the saved event carries the rows' reminders.
        for (row in reminderRows) {
            row.saveChangesIntoEvent(event, database)
        }
        database.saveEvent(event)

        // Existierende Intents löschen
        database.notificationsManager.removeNotification(event.getIntentPk(database.getAccountOf(event), database.getCalendarOf(event)))

        // Refreshes the other views only after the database holds the saved event.
        programSettings.actions.updateViews()
        // Set before editEvent(null), so canBeClosed lets the editor go without asking the base
        // class.
        allowClose = true
        programSettings.actions.editEvent(null)
    }


    /**
     * Nothing is saved here. Changes already made on the in-memory event, such as categories set
     * through the selector, are not reverted.
     */
    public fun onCancel() {
        allowClose = true
        programSettings.actions.editEvent(null)
    }

    /**
     * When allowClose is true the callback is answered with true at once; otherwise the base class
     * decides.
     */
    override fun canBeClosed(futureResult: ResultCallback<Boolean>) {
        if (allowClose) {
            futureResult.finished(true)
        } else {
            super.canBeClosed(futureResult)
        }
    }

    /**
     * Classpath resource path of the FXML layout for this view.
     */
    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/exchangemeetingeditview.fxml"
    }

    /**
     * The answers the user can give to a meeting request: the bundle key of its label and the EWS response it uploads.
     */
    enum class Response(val stringResourceId: String, val responseType: MeetingResponseType) {
        YES("accepted", MeetingResponseType.Accept),
        MAYBE("tentative", MeetingResponseType.Tentative),
        NO("declined", MeetingResponseType.Decline),
        /**
         * Offered in the combo box only when the stored response is NoResponseReceived or Unknown.
         */
        UNKNOWN("noanswer", MeetingResponseType.NoResponseReceived)
    }
}
