/*
 * Lets the user pick an .ics file and one writable calendar, then finds the events in that
 * calendar that match the file's events and deletes them after confirmation. setProgramSettings
 * must be called first, since getProgramSettings throws until then and that call fills the
 * calendar combo box. Choosing a file or toggling the title/time checkbox rebuilds the match list.
 * A match is found by UID and, as an option, by exact start time plus summary. matchedEvents keeps
 * the order in which events are shown and deleted, and matchedEventSet stops any event from
 * appearing twice.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.formatting.DateContext
import com.prilelia.desktop.foundation.ICSParts
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.IcalRecurrenceParser
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.HashSet
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.stage.FileChooser

class UndoICSImportController: ProgramSettingsAware2, Initializable {
    private var programSettings: LayoutContext? = null

    fun getProgramSettings(): LayoutContext {
        return programSettings!!
    }

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.programSettings = programSettings;
        // Only writable calendars are offered, since the selected calendar is where the deletions
        // happen.
        comboBoxCalendar.items = ObservableListWrapper(programSettings.database.getVisibleCalendars(false).filter({ it.isWritable }));
        val calRenderer = Utils.calendarCellFactory();
        comboBoxCalendar.cellFactory = calRenderer;
        // The button cell comes from the same factory, called with null, so the selected calendar
        // is drawn the same way as the items in the list.
        comboBoxCalendar.buttonCell = calRenderer.call(null);
        comboBoxCalendar.selectionModel.select(programSettings.database.getDefaultEditCalendar())
        val calendarSelectionListener = ImportCalendarSelectionListener(this)
        // Selection changes are forwarded to ImportCalendarSelectionListener along with this
        // controller.
        comboBoxCalendar.selectionModel.selectedItemProperty().addListener({ v, o, n ->
            calendarSelectionListener.invoke(v, o, n)
        })
        // Nothing has been matched yet, so this disables Delete.
        updateDeleteButton()
    }

    fun updateDeleteButton() {
        // Delete is enabled only while at least one event is matched.
        buttonDelete.isDisable = matchedEvents.isEmpty()
    }

    fun onSelectFile(e: ActionEvent) {
        val f = FileChooser()
        f.title = getProgramSettings().bundle.getString("icsfile")
        f.extensionFilters.add(FileChooser.ExtensionFilter(""+getProgramSettings().bundle.getString("icsfile")+" (*.ics)", "*.ics"))
        // If the dialog is cancelled it returns null, and the previous file and matches stay as
        // they were.
        val file = f.showOpenDialog(comboBoxCalendar.scene.window)
        if (file != null) {
            labelFile.text = file.absolutePath
            loadMatchingEvents()
            updateDeleteButton()
        }

    }

    fun onCheckSearchTimeTitleChanged(e: ActionEvent?) {
        // A blank label means no file has been chosen yet, so there is nothing to search.
        if (!labelFile.text.isBlank()){
            loadMatchingEvents()
            updateDeleteButton()
        }
    }

    private var icsParts: ICSParts? = null
    /**
     * An event found by both UID and title/time, or listed twice in the file, is added only once,
     * because matchedEventSet is checked before adding.
     */
    private val matchedEvents = ArrayList<Event>()
    private val matchedEventSet = HashSet<Event>()
    /**
     * All matches and rows are cleared first, so each run rebuilds from scratch. If reading or
     * parsing the file throws, the method leaves with everything empty.
     */
    private fun loadMatchingEvents() {
        matchedEvents.clear()
        matchedEventSet.clear()
        vBoxEvents.children.clear()

        icsParts = ICSParts(File(labelFile.text).readText())
        this.icsParts?.calendars?.forEach({ cal ->
            run {
                cal.events.forEach({ ve ->
                    run {
                        val uid = ve.propertyMap.get("UID")?.value
                        if (uid != null) {
                            // selectFirst limits a UID match to at most one event in the selected
                            // calendar; an event marked deleted is skipped.
                            val event = Database.getInstance().selectFirst(
                                Event::class.java,
                                "fkCalendar=? AND icaluid=?",
                                listOf((comboBoxCalendar.selectionModel.selectedItem as Calendar).pk, uid)
                            )
                            if (event != null) {
                                if (!event.isDeleted && !matchedEventSet.contains(event)) {
                                    matchedEventSet.add(event)
                                    matchedEvents.add(event)
                                    vBoxEvents.children.add(
                                        SearchAgendaViewTextEventView(
                                            (event as SimpleEvent),
                                            getProgramSettings().calendarActionsManager,
                                            null,
                                            null,
                                            null,
                                            getProgramSettings()
                                        )
                                    )
                                }
                            }
                        }
                        // This search is independent of the UID search and may run for the same
                        // component.
                        if (checkSearchTimeTitle.isSelected) {
                            // Despite the name, this holds the SUMMARY text.
                            val uid = ve.propertyMap.get("SUMMARY")?.value
                            if (uid != null) {
                                val rec = ParsedRecurrence()
                                // DTSTART is parsed into rec with the database as DateContext and
                                // in its time zone. The parsed start is then used for an exact
                                // starttime match.
                                IcalRecurrenceParser().parseLine(
                                    getProgramSettings().database as DateContext,
                                    rec,
                                    false,
                                    ve.propertyMap.get("DTSTART"),
                                    getProgramSettings().database.timeZone
                                )
                                val list = Database.getInstance().selectWhere(
                                    Event::class.java,
                                    "fkCalendar=? AND starttime=?",
                                    listOf((comboBoxCalendar.selectionModel.selectedItem as Calendar).pk, rec.startDateTime)
                                )
                                if (list != null) {
                                    list.forEach({ event ->
                                        run {
                                            // The title must equal the summary exactly,
                                            // case-sensitive, before the event counts as a match.
                                            if ((event as Event).title.equals(uid) && !event.isDeleted && !matchedEventSet.contains(
                                                    event
                                                )
                                            ) {
                                                matchedEventSet.add(event)
                                                matchedEvents.add(event)
                                                vBoxEvents.children.add(
                                                    SearchAgendaViewTextEventView(
                                                        (event as SimpleEvent),
                                                        getProgramSettings().calendarActionsManager,
                                                        null,
                                                        null,
                                                        null,
                                                        getProgramSettings()
                                                    )
                                                )
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }
                })
            }
        })

        // The label shows the match count, and the window is resized to fit the new rows.
        labelXEventsInFile.text = ContactTextUtils.formatMessage(getProgramSettings().bundle.getString("eventswillbedeleted"), matchedEvents.size)
        vBoxEvents.scene.window.sizeToScene()
    }

    fun selectCalendar(cal: Calendar) {
        // Selecting here fires the selection listener registered in setProgramSettings.
        comboBoxCalendar.selectionModel.select(cal)

    }

    /**
     * Nothing can be set up here, because the combo box needs the LayoutContext that only
     * setProgramSettings provides.
     */
    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    @FXML lateinit var labelFile: Label
    @FXML lateinit var labelXEventsInFile: Label
    @FXML lateinit var comboBoxCalendar: ComboBox<Calendar>
    @FXML lateinit var buttonDelete: Button
    @FXML lateinit var vBoxEvents: VBox
    @FXML lateinit var checkSearchTimeTitle: CheckBox

    fun onCancel(e: ActionEvent) {
        // The window closes without deleting anything.
        buttonDelete.scene.window.hide()
    }

    fun onDeleteFromCalendar(e: ActionEvent) {
        val alert = Alert(Alert.AlertType.CONFIRMATION)
        alert.contentText = ContactTextUtils.formatMessage(getProgramSettings().bundle.getString("reallydeletexevents"), matchedEvents.size)
        val showAndWait = alert.showAndWait()
        // Only OK deletes; closing or cancelling the dialog keeps the window open with its
        // matches.
        if (showAndWait.isPresent && showAndWait.get() == ButtonType.OK) {
            matchedEvents.forEach({ event ->
                run {
                    getProgramSettings().database.deleteEvent(event)
                }
            })
            // Refresh and the day-change notification run once, after all deletions rather than
            // after each one.
            getProgramSettings().database.refresh()
            getProgramSettings().database.notifyDaysChanged()
            buttonDelete.scene.window.hide()
        }

    }

}
