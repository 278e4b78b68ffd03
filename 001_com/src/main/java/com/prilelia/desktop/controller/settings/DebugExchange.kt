/*
 * Debug screen for looking up appointments in an Exchange EWS calendar account and showing their
 * details. initialize fills the account combo and preselects the first EWS calendar account.
 * onSearch builds a sync manager for the chosen account, keeps it in syncManager, and lists the
 * Appointment results of a title search. onShow loads the selected appointment and writes its
 * fields, modified and deleted occurrences, and the local Event rows with the same identifier into
 * a text area dialog. onShow uses the manager kept by onSearch, so a search has to run first.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.common.exchange.ExchangeCalendarUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.Database
import com.prilelia.notshared.CalendarSettings
import com.sun.javafx.collections.ObservableListWrapper

import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ComboBox
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.AnchorPane

import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.service.item.Appointment

class DebugExchange: ProgramSettingsAware2, Initializable {

    private val settingsHolder = ProgramSettingsHolder()
    val programSettings: LayoutContext get() = settingsHolder.programSettings
    override fun setProgramSettings(value: LayoutContext) { settingsHolder.programSettings = value }

    @FXML
    lateinit var comboAccount: ComboBox<Account>
    @FXML
    lateinit var tfTitle: TextField
    @FXML
    lateinit var listViewResults: ListView<Appointment>

    override fun initialize(location: URL, resources: ResourceBundle) {
        comboAccount.items = AccountManager.getInstance(resources).accounts
        // If no account has the EXCHANGE_EWS_CALENDAR type, firstOrNull yields null and that is
        // passed to select.
        comboAccount.selectionModel.select(comboAccount.items.firstOrNull { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR })
    }

    private var syncManager: ExchangeCalendarSyncManager? = null

    fun onSearch(actionEvent: ActionEvent) {
        // The cast requires programSettings to be a CalendarSettings, otherwise it throws
        // ClassCastException; each search replaces the previous manager.
        syncManager = ExchangeCalendarSyncManager(programSettings.calendarData, comboAccount.selectionModel.selectedItem, programSettings as CalendarSettings)
        // Search results of other item types are dropped, so only Appointment objects reach the
        // list.
        listViewResults.items = ObservableListWrapper(syncManager!!.searchEvents(tfTitle.text)
                ?.filterIsInstance<Appointment>())
        listViewResults.cellFactory = AppointmentCellFactory()
    }

    fun onShow(actionEvent: ActionEvent) {
        val result = StringBuilder()
        // The rest runs with the selected appointment as receiver, so an appointment must be
        // selected.
        with(listViewResults.selectionModel.selectedItem) {
            // Fetches the appointment's properties from the server before they are read below.
            load()
            result.appendLine("ID: ${id.uniqueId}")
            result.appendLine("Title: ${subject}")
            result.appendLine("Start: ${start}")
            result.appendLine("End: ${end}")
            result.appendLine("Recurring: ${isRecurring}")
            result.appendLine("Recurrence: ${ExchangeCalendarUtils.recurrenceToRrule(recurrence, null, null)}")
            result.appendLine("iCalRecurrenceId: ${iCalRecurrenceId}")
            result.appendLine("rootItem: ${rootItemId.uniqueId}")
            result.appendLine("Deleted: ${isCancelled}")
            result.appendLine("MyResponseType: ${myResponseType}")
            result.appendLine("AppointmentType: ${appointmentType.name}")
            // Reading originalStart throws ServiceObjectPropertyException when the appointment
            // does not hold that property, in which case the line is left out.
            try {
                result.appendLine("OrigStart: ${originalStart}")
            } catch (e: ServiceObjectPropertyException ) {
                // Ignore
            }
            modifiedOccurrences?.forEach {
                result.appendLine("Modified: ${it.originalStart} -> ${it.start}")
                // Each modified occurrence is bound on its own through the exchangeService of the
                // manager from onSearch, to read its cancelled flag and response type.
                val app = Appointment.bind(syncManager!!.exchangeService, it.itemId)
                result.appendLine("  Deleted: ${app.isCancelled}")
                result.appendLine("  MyResponseType: ${app.myResponseType}")
            }
            deletedOccurrences?.forEach {
                result.appendLine("Deleted: ${it.originalStart}")
            }
            val db = Database.getInstance()
            // Local Event rows whose identifier equals the Exchange unique id are listed next to
            // the server data.
            db.selectWhereArgs(Event::class.java, "identifier=?", id.uniqueId)?.forEach {
                result.appendLine("Event: ${it.pk} deleted: ${it.isDeleted} fkCalendar: ${it.fkCalendar} recurrence: ${it.recurrence}")
            }
        }

        // The text is placed in a TextArea anchored in a pane and shown in a 600 by 600 dialog
        // owned by the list's window.
        val panel = AnchorPane()
        Utils.addAnchored(panel, TextArea(result.toString()))
        DialogUtils.showNodeDialog("Event", panel, 600.0, 600.0, true, listViewResults.scene.window, null)
    }
}
