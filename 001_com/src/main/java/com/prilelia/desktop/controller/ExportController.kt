/*
 * Exports the events of a chosen date range and set of calendars to a semicolon-separated CSV file
 * that the user picks. setProgramSettings must run first: it stores the LayoutContext that
 * getProgramSettings dereferences, seeds both date pickers and binds the calendar check combo
 * under the "printcalendars" key. onExport saves the picker dates as the "printstart" and
 * "printend" properties, asks for a file and reads both properties back through
 * database.adjustDate. It then hands a writer to createCSV, which writes a header and walks the
 * range day by day, filtering each day's events by the saved calendar set.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.IOException
import java.io.PrintWriter
import java.net.URL
import java.text.ParseException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.DatePicker
import javafx.stage.FileChooser
import org.apache.commons.lang.StringUtils
import org.controlsfx.control.CheckComboBox

class ExportController: ProgramSettingsAware2, Initializable {
    /**
     * Null until setProgramSettings runs, so getProgramSettings throws a NullPointerException if
     * it is called earlier.
     */
    private var layoutContext: LayoutContext? = null

    @FXML
    lateinit var dateStartDateDay: DatePicker

    @FXML
    lateinit var dateEndDateDay: DatePicker

    @FXML
    lateinit var checkComboBoxCalendars: CheckComboBox<Calendar>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun getProgramSettings(): LayoutContext {
        return layoutContext!!
    }

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.layoutContext = programSettings

        if (programSettings.actions.selectedDateProperty().value != null) {
            // Converts the selected Date to a LocalDate in the database time zone, so both pickers
            // open on that same day.
            dateStartDateDay.value = LocalDate.from(programSettings.actions.selectedDateProperty().value.toInstant().atZone(programSettings.database.timeZone.toZoneId()))
            dateEndDateDay.value = LocalDate.from(programSettings.actions.selectedDateProperty().value.toInstant().atZone(programSettings.database.timeZone.toZoneId()))
        }

        Utils.bindCalendarCheckCombo(programSettings.database.getVisibleCalendars(false), "printcalendars", true, checkComboBoxCalendars)
    }

    fun onCancel(actionEvent: ActionEvent?) {
        checkComboBoxCalendars.scene.window.hide()
    }

    fun onExport(e: ActionEvent) {
        val dialog = FileChooserDialog()
        dialog.lastDirectoryKey = "detailsaveicsdir"
        dialog.setDialogTitle(getProgramSettings().bundle.getString("save"))
        dialog.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(getProgramSettings().bundle.getString("csvfile") + " (*.csv)", "*.csv"))

        // Parses the picker's editor text rather than its value, so typed text is used; the day is
        // stored as midnight in the system default zone, not the database zone.
        PropertyUtils.setDateProperty("printstart", Date.from(dateStartDateDay.converter.fromString(dateStartDateDay.editor.text).atStartOfDay(
                ZoneId.systemDefault()).toInstant()))
        PropertyUtils.setDateProperty("printend", Date.from(dateEndDateDay.converter.fromString(dateEndDateDay.editor.text).atStartOfDay(
                ZoneId.systemDefault()).toInstant()))

        val file = dialog.saveFile(checkComboBoxCalendars.scene.window)
        if (file != null) {
            try {
                val printWriter = PrintWriter(file, "utf-8")
                // Falls back to todayStart when the property is missing, and the end date falls
                // back to the start date.
                val startDay = getProgramSettings().database.adjustDate(PropertyUtils.getDateProperty("printstart", getProgramSettings().database.todayStart))
                val endDay = getProgramSettings().database.adjustDate(PropertyUtils.getDateProperty("printend", getProgramSettings().database.adjustDate(PropertyUtils.getDateProperty("printstart", getProgramSettings().database.todayStart))))
                createCSV(printWriter, startDay, endDay)
                printWriter.close()
            } catch (e: IOException) {
                e.printStackTrace()
                DialogUtils.showError("Export CSV", e)
            } catch (e: ParseException) {
                e.printStackTrace()
                DialogUtils.showError("Export CSV", e)
            }

            // Reached after success or a caught error, but not when the file dialog returns null,
            // which leaves the window open.
            checkComboBoxCalendars.scene.window.hide()
        }
    }

    /**
     * Writes one row per event, with every field followed by ';', including the last, so each row
     * ends with a separator.
     */
    fun createCSV(printWriter: PrintWriter, dayStart: Date, rangeEnd: Date) {
        // This set is passed to CalendarDataManager.excludeEventsOfCalendars for every day's
        // events.
        val selectedCalendars = PropertyUtils.getIntegerSetProperty("printcalendars", "")

        printWriter.print("Start date")
        printWriter.print(";")
        printWriter.print("Start time")
        printWriter.print(";")
        printWriter.print("End date")
        printWriter.print(";")
        printWriter.print("End time")
        printWriter.print(";")
        printWriter.print("Duration (min)")
        printWriter.print(";")
        printWriter.print("Title")
        printWriter.print(";")
        printWriter.print("Calendar")
        printWriter.print(";")
        printWriter.print("Location")
        printWriter.print(";")
        printWriter.print("Description")
        printWriter.print(";")
        printWriter.println()

        val database = getProgramSettings().database
        val timeFormat = CalendarEventStore.createTimeFormat(database.timeZone)
        val dateFormat = database.shortDateFormat
        var date = dayStart
        var i = 0
        // The do-while always exports dayStart, even when rangeEnd is earlier. Each day is
        // computed as dayStart plus i days, so a Monday to Wednesday range exports Monday, Tuesday
        // and Wednesday.
        do {
            val events: List<SimpleEvent> = database.getEventsForDay(date)
            val filtered = CalendarDataManager.excludeEventsOfCalendars(events, selectedCalendars)
            for (e in filtered) {
                printWriter.print(dateFormat.format(e.startTime))
                printWriter.print(";")
                printWriter.print(timeFormat.format(e.startTime))
                printWriter.print(";")

                // All-day events end exclusively, so step back into the last day
                var endTime = e.endTime
                // For example, an all-day event from 1 Jan 00:00 to 2 Jan 00:00 gets the end 1 ms
                // before 2 Jan, so it prints as 1 Jan. A zero-length event keeps its end
                // unchanged.
                if (e.isAllday) {
                    if (endTime.after(e.startTime)) {
                        endTime = Date(endTime.time - 1)
                    }
                }

                printWriter.print(dateFormat.format(endTime))
                printWriter.print(";")
                printWriter.print(timeFormat.format(endTime))
                printWriter.print(";")
                // Uses the unadjusted end, so a one-day all-day event shows 1440. Integer division
                // truncates, so 90.5 minutes prints as 90.
                printWriter.print((e.endTime.time - e.startTime.time) / (1000 * 60))
                printWriter.print(";")
                printWriter.print(withoutSeparator(e.getDisplayTitle(database)))
                printWriter.print(";")
                printWriter.print(withoutSeparator(database.getCalendarOf(e).displayTitle))
                printWriter.print(";")
                printWriter.print(withoutSeparator(e.location))
                printWriter.print(";")
                // Keep the description on one line and free of the column separator
                printWriter.print(withoutSeparator(e.comment).replace("\r\n", "\\").replace("\n", "\\"))
                printWriter.print(";")
                printWriter.println()
            }
            date = database.addDays(++i, dayStart)
        } while (!date.after(rangeEnd))

        // Closes the writer that was passed in, so the caller cannot write to it afterwards.
        printWriter.close()
    }

    /** The text, empty for none, with the column separator ';' replaced */
    private fun withoutSeparator(text: String?) = StringUtils.defaultString(text).replace(';', ',')
}
