/*
 * Drives the print dialog. initialize fills the combo boxes and restores the last tab, orientation
 * and month count from properties. setProgramSettings then supplies the calendar data, prefills
 * every tab's date range from the selected date and binds the option check boxes. On Print,
 * onPrint saves the choices, turns the chosen tab's pickers into the startDate and endDate fields
 * at local midnight, and dispatches to a per-style print method. Day, week, week-box and month
 * styles hand this controller and a Calendar positioned at the start date to a print pane; the
 * agenda style builds HTML itself. setProgramSettings must run before setStartEndDate or onPrint,
 * because both use calendarContext.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.controller.HtmlPrinterCompanion.HtmlPrinter;
import com.prilelia.desktop.foundation.ConfigException;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.edit.TimeOfDayPopupSkin;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.sun.javafx.collections.ObservableListWrapper;

import java.net.URL;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.Printer.MarginType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TabPane;

import lombok.SneakyThrows;

import org.controlsfx.control.CheckComboBox;
import org.jetbrains.annotations.NotNull;

/**
 * Print dialog.
 */
public class PrintController implements ProgramSettingsAware2, Initializable {

    @FXML
    public TabPane tabPaneStyle;

    @FXML
    public ComboBox<String> comboPageOrientation;

    @FXML
    public DatePicker dateStartDateDay;

    @FXML
    public DatePicker dateEndDateDay;

    @FXML
    public ComboBox<String> startTimeDay;

    @FXML
    public ComboBox<String> endTimeDay;

    @FXML
    public DatePicker dateStartDateWeek;

    @FXML
    public DatePicker dateEndDateWeek;

    @FXML
    public ComboBox<String> startTimeWeek;

    @FXML
    public ComboBox<String> endTimeWeek;

    @FXML
    public DatePicker dateStartDateWeekBoxes;

    @FXML
    public DatePicker dateEndDateWeekBoxes;

    @FXML
    public DatePicker dateStartDateMonth;

    @FXML
    public DatePicker dateEndDateMonth;

    @FXML
    public ComboBox<String> comboMonthWeeks;

    @FXML
    public DatePicker dateStartDateAgenda;

    @FXML
    public DatePicker dateEndDateAgenda;

    @FXML
    public CheckBox checkBoxLocation;

    @FXML
    public CheckBox checkBoxDescription;

    @FXML
    public CheckBox checkBoxTasks;

    @FXML
    public CheckBox checkAgendaEmptyDays;

    @FXML
    public CheckComboBox<Calendar> checkComboBoxCalendars;

    /**
     * Supplied by setProgramSettings; its database becomes calendarContext.
     */
    LayoutContext programSettings;
    /**
     * Source of the time zone, calendars and events for every date conversion and query; it stays
     * null until setProgramSettings runs.
     */
    CalendarDataManager calendarContext;

    /**
     * Start of the range being printed. Each onPrint branch replaces it with a fresh property
     * holding midnight of the chosen start day in the calendar time zone.
     */
    private SimpleObjectProperty<Date> startDate;
    /**
     * End of the range, also a calendar-zone midnight. onPrint raises it to startDate when it is
     * earlier, so the range is never reversed; onPrintAgenda includes this day.
     */
    SimpleObjectProperty<Date> endDate;
    /**
     * When non-null, getEventsForDate filters this list instead of querying the calendar data, so
     * the printout can be limited to given items.
     */
    public List<CalendarItem> events;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Restores the last printed style tab; onPrint saves the index under the same key.
        tabPaneStyle.getSelectionModel().select(PropertyUtils.getIntegerProperty("printstyledesk", 0).intValue());
        
        List<String> orientations = new ArrayList<>();
        orientations.add(resources.getString("portrait"));
        orientations.add(resources.getString("landscape"));
        // Item order matters: onPrint maps index 0 to portrait and any other index to landscape.
        comboPageOrientation.setItems(new ObservableListWrapper<>(orientations));
        comboPageOrientation.getSelectionModel().select(PropertyUtils.getIntegerProperty("printorientation", 0).intValue());

        List<String> monthWeeks = new ArrayList<>();
        monthWeeks.add(resources.getString("onemonth"));
        // Indices 0, 1 and 2 give one, two and three months; the index is saved under
        // printmonthweeks.
        monthWeeks.add(ContactTextUtils.formatMessage(resources.getString("multiple_months"), 2));
        monthWeeks.add(ContactTextUtils.formatMessage(resources.getString("multiple_months"), 3));
        comboMonthWeeks.setItems(FXCollections.observableList(monthWeeks));
        comboMonthWeeks.getSelectionModel().select(PropertyUtils.getIntegerProperty("printmonthweeks", 0).intValue());

        // The time combos get a time-of-day popup skin; their text values are parsed back with
        // Utils.parseTime in onPrint.
        startTimeDay.setSkin(new TimeOfDayPopupSkin(startTimeDay));
        endTimeDay.setSkin(new TimeOfDayPopupSkin(endTimeDay));

        startTimeWeek.setSkin(new TimeOfDayPopupSkin(startTimeWeek));
        endTimeWeek.setSkin(new TimeOfDayPopupSkin(endTimeWeek));

        // Each tab's start and end pickers get the same focus handler and are linked pairwise
        // through AppUtils.
        AppUtils.addDatePickerFocusHandler(dateStartDateDay);
        AppUtils.addDatePickerFocusHandler(dateEndDateDay);
        AppUtils.linkDatePickers(dateStartDateDay, dateEndDateDay);

        AppUtils.addDatePickerFocusHandler(dateStartDateWeek);
        AppUtils.addDatePickerFocusHandler(dateEndDateWeek);
        AppUtils.linkDatePickers(dateStartDateWeek, dateEndDateWeek);

        AppUtils.addDatePickerFocusHandler(dateStartDateWeekBoxes);
        AppUtils.addDatePickerFocusHandler(dateEndDateWeekBoxes);
        AppUtils.linkDatePickers(dateStartDateWeekBoxes, dateEndDateWeekBoxes);

        AppUtils.addDatePickerFocusHandler(dateStartDateMonth);
        AppUtils.addDatePickerFocusHandler(dateEndDateMonth);
        AppUtils.linkDatePickers(dateStartDateMonth, dateEndDateMonth);

        AppUtils.addDatePickerFocusHandler(dateStartDateAgenda);
        AppUtils.addDatePickerFocusHandler(dateEndDateAgenda);
        AppUtils.linkDatePickers(dateStartDateAgenda, dateEndDateAgenda);
    }

    /**
     * Returns the context set by setProgramSettings; onPrint's error handler takes the resource
     * bundle from it.
     */
    @NotNull
    public LayoutContext getProgramSettings() {
        return programSettings;
    }

    @Override
    public void setProgramSettings(LayoutContext programSettings) {
        this.programSettings = programSettings;
        // Stored before any date work, since setStartEndDate converts through calendarContext's
        // time zone.
        this.calendarContext = programSettings.database;

        // Without a selected-date property the pickers and time combos are not prefilled.
        if (programSettings.actions.selectedDateProperty() != null) {
            // Set the default date.
            if (programSettings.actions.selectedDateProperty().getValue() == null) {
                // Writes the current moment into the shared selected-date property itself, not
                // only into the pickers.
                programSettings.actions.selectedDateProperty().setValue(new Date());
            }
            // Start and end are the same date here; setStartEndDate widens only the week-box
            // range.
            setStartEndDate(programSettings.actions.selectedDateProperty().getValue(), programSettings.actions.selectedDateProperty().getValue());
            
            DateTimeFormatter timeFormat = Utils.getTimeFormatter();
            // Each stored hour becomes a whole-hour time, e.g. 9 becomes 9:00 in the configured
            // time format; a stored value outside 0..23 makes LocalTime.of throw.
            startTimeDay.setValue(timeFormat.format(LocalTime.of(PropertyUtils.getIntegerProperty("printdaystarthour", 0), 0)));
            endTimeDay.setValue(timeFormat.format(LocalTime.of(PropertyUtils.getIntegerProperty("printdayendhour", 0), 0)));
            startTimeWeek.setValue(timeFormat.format(LocalTime.of(PropertyUtils.getIntegerProperty("printweekstarthour", 0), 0)));
            endTimeWeek.setValue(timeFormat.format(LocalTime.of(PropertyUtils.getIntegerProperty("printweekendhour", 0), 0)));
        }
        
        // Each check box is tied to a property key with default true; onPrintAgenda reads the
        // location, description and empty-days boxes directly.
        Utils.bindCheckBox(checkBoxLocation, "printlocation", true, null);
        Utils.bindCheckBox(checkBoxDescription, "printdescription", true, null);
        Utils.bindCheckBox(checkBoxTasks, "printtasks", true, null);
        Utils.bindCheckBox(checkAgendaEmptyDays, "printemptydays", true, null);
        // Uses the key printcalendars, the same key onPrintAgenda passes to excludeTypedEvents.
        Utils.bindCalendarCheckCombo(programSettings.database.getVisibleCalendars(), "printcalendars", true, checkComboBoxCalendars);
    }

    /**
     * Prefill the start and end dates with the specified values.
     * @param startDate the start date
     * @param endDate the end date
     */
    public void setStartEndDate(Date startDate, Date endDate) {
        // Each Date becomes the LocalDate it falls on in the calendar's time zone, so a moment
        // already past midnight in that zone lands on the next day.
        dateStartDateDay.setValue(LocalDate.from(startDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateEndDateDay.setValue(LocalDate.from(endDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateStartDateWeek.setValue(LocalDate.from(startDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateEndDateWeek.setValue(LocalDate.from(endDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateStartDateWeekBoxes.setValue(LocalDate.from(startDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        // Week boxes alone get an end one week after the given end, e.g. start and end both on the
        // 3rd give the 3rd to the 10th.
        dateEndDateWeekBoxes.setValue(LocalDate.from(endDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())).plusWeeks(1));
        dateStartDateMonth.setValue(LocalDate.from(startDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateEndDateMonth.setValue(LocalDate.from(endDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateStartDateAgenda.setValue(LocalDate.from(startDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
        dateEndDateAgenda.setValue(LocalDate.from(endDate.toInstant().atZone(calendarContext.getTimeZone().toZoneId())));
    }

    /**
     * "Cancel" was clicked.
     * @param event the event
     */
    public void onCancel(ActionEvent event) {
        // Just close the window.
        tabPaneStyle.getScene().getWindow().hide();
    }

    /**
     * "Print" was clicked.
     * @param event the event
     */
    public void onPrint(ActionEvent event) {
        // Any failure below is caught, so the dialog stays open with a message; the window is
        // hidden only after a print call returns normally.
        try {
            // Save the defaults.
            PropertyUtils.setIntegerProperty("printstyledesk", tabPaneStyle.getSelectionModel().getSelectedIndex());
            // Saved first, because the orientation is read back from this property just below.
            PropertyUtils.setIntegerProperty("printorientation", comboPageOrientation.getSelectionModel().getSelectedIndex());
            PropertyUtils.setIntegerProperty("printmonthweeks", comboMonthWeeks.getSelectionModel().getSelectedIndex());

            // Index 0 gives portrait; 1, or -1 when nothing is selected, gives landscape.
            PageOrientation orientation = PropertyUtils.getIntegerProperty("printorientation", 0) == 0 ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;

            // Tab order is day, week, week boxes, month, agenda; an index outside 0..4 prints
            // nothing but still closes the window.
            switch (tabPaneStyle.getSelectionModel().getSelectedIndex()) {
                case 0:
                    // Day
                    startDate = new SimpleObjectProperty<>(Date.from(dateStartDateDay.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    // Both dates are midnight of the picked day in the calendar time zone.
                    endDate = new SimpleObjectProperty<>(Date.from(dateEndDateDay.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    // A reversed range collapses to the start day rather than failing.
                    if (endDate.get().before(startDate.get())) {
                        endDate.set(startDate.get());
                    }
                    // Only the hour is kept; minutes in the combo are dropped.
                    int startHour = Utils.parseTime(startTimeDay.getValue()).getHour();
                    // Saved before adjustment, so a chosen 00:00 end is restored as 00:00 next
                    // time.
                    PropertyUtils.setIntegerProperty("printdaystarthour", startHour);
                    int endHour = Utils.parseTime(endTimeDay.getValue()).getHour();
                    PropertyUtils.setIntegerProperty("printdayendhour", endHour);
                    // An end of 0 means midnight at the end of the day, e.g. 08:00 to 00:00 prints
                    // hours 8 to 24.
                    if (endHour == 0) {
                        endHour = 24;
                    }
                    // An end before the start falls back to the whole day, e.g. 18 to 6 prints 0
                    // to 24; equal hours are passed on unchanged.
                    if (endHour < startHour) {
                        startHour = 0;
                        endHour = 24;
                    }
                    onPrintDay(orientation, startHour, endHour);
                    break;
                case 1:
                    // Week
                    startDate = new SimpleObjectProperty<>(Date.from(dateStartDateWeek.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    endDate = new SimpleObjectProperty<>(Date.from(dateEndDateWeek.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    if (endDate.get().before(startDate.get())) {
                        endDate.set(startDate.get());
                    }
                    // Same hour handling as the day tab, with its own property keys.
                    startHour = Utils.parseTime(startTimeWeek.getValue()).getHour();
                    PropertyUtils.setIntegerProperty("printweekstarthour", startHour);
                    endHour = Utils.parseTime(endTimeWeek.getValue()).getHour();
                    PropertyUtils.setIntegerProperty("printweekendhour", endHour);
                    if (endHour == 0) {
                        endHour = 24;
                    }
                    if (endHour < startHour) {
                        startHour = 0;
                        endHour = 24;
                    }
                    onPrintWeek(orientation, startHour, endHour);
                    break;
                case 2:
                    // Week (boxes)
                    startDate = new SimpleObjectProperty<>(Date.from(dateStartDateWeekBoxes.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    endDate = new SimpleObjectProperty<>(Date.from(dateEndDateWeekBoxes.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    if (endDate.get().before(startDate.get())) {
                        endDate.set(startDate.get());
                    }
                    // Made before any calendar work, so a missing printer fails before the
                    // provider is built.
                    PageLayout pageLayout = createPageLayout(orientation);

                    // Calendar from calendarContext, set to the start date and handed to the page
                    // provider.
                    java.util.Calendar cal = calendarContext.getCalendar();
                    cal.setTime(startDate.get());

                    // True only when weekcurrentday is on and weekcurrentdaytwocol is off; pages
                    // then start on the chosen day itself.
                    boolean startsJustTheDay = !PropertyUtils.getBooleanPropertyOrDefault("weekcurrentdaytwocol", false)
                            && PropertyUtils.getBooleanPropertyOrDefault("weekcurrentday", false);
                    // Setting DAY_OF_WEEK keeps the Calendar in its current week and picks that
                    // weekday in it.
                    if (!startsJustTheDay) {
                        // Move to the configured first day of the week.
                        cal.set(java.util.Calendar.DAY_OF_WEEK, calendarContext.getFirstDayOfWeekSetting());
                    }
                    // This style has no separate onPrint method; the provider gets the controller,
                    // the positioned Calendar and the flag.
                    Utils.printRegions(tabPaneStyle.getScene().getWindow(), pageLayout, new PrintPageProvider(this, cal, startsJustTheDay));
                    break;
                case 3:
                    // Month
                    startDate = new SimpleObjectProperty<>(Date.from(dateStartDateMonth.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    endDate = new SimpleObjectProperty<>(Date.from(dateEndDateMonth.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    if (endDate.get().before(startDate.get())) {
                        endDate.set(startDate.get());
                    }
                    // Month and agenda take no hour range.
                    onPrintMonth(orientation);
                    break;
                case 4:
                    // Agenda
                    startDate = new SimpleObjectProperty<>(Date.from(dateStartDateAgenda.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    endDate = new SimpleObjectProperty<>(Date.from(dateEndDateAgenda.getValue().atTime(0, 0).atZone(calendarContext.getTimeZone().toZoneId()).toInstant()));
                    if (endDate.get().before(startDate.get())) {
                        endDate.set(startDate.get());
                    }
                    onPrintAgenda(orientation);
                    break;
            }

            // Reached only when the print call returned without throwing.
            tabPaneStyle.getScene().getWindow().hide();
        } catch (ConfigException e) {
            e.printStackTrace();
            // ConfigException comes from createPageLayout when there is no default printer, so it
            // gets the no-printer message instead of the generic error dialog.
            DialogUtils.showMessage(getProgramSettings().bundle.getString("noprintererror"), getProgramSettings().bundle, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, e.g. an empty picker or an unparsable time, goes to the generic
            // error dialog.
            DialogUtils.showError(e);
        }
    }

    /**
     * Get the items for a specific date. If {@link #events} is set, these items are filtered and returned.
     * Otherwise, the items are taken from the calendar data.
     * @param day the day in the calendar default time zone
     * @param markAllday passed on to the calendar data
     * @param includeHolidays passed on to the calendar data
     * @param showDeclined passed on to the calendar data
     * @return the items
     */
    final List<CalendarItem> getEventsForDate(Date day, boolean markAllday, boolean includeHolidays, boolean showDeclined) {
        // The flag arguments apply only to the calendar-data path; the preset list ignores them.
        if (events != null) {
            return events.stream().filter(i -> {
                Date date = i.getDate(calendarContext.getTimeZone());
                // Dated items match when their date, after calendarContext.adjustDate, equals day;
                // undated items appear only when day is today.
                if ((date != null && calendarContext.adjustDate(date).equals(day)) || (date == null && calendarContext.isToday(day))) {
                    return true;
                }

                return false;
            }).collect(Collectors.toList());
        }

        // Without a preset list, every flag is passed through to the calendar data.
        return calendarContext.getAllEventsForDay(day, markAllday, includeHolidays, showDeclined);
    }

    /**
     * Print a week.
     * @param orientation The page orientation
     * @param startHour the start hour
     * @param endHour the end hour
     */
    public void onPrintWeek(PageOrientation orientation, int startHour, int endHour) throws ConfigException {
        // Throws ConfigException before any pane is built when there is no default printer.
        PageLayout pageLayout = createPageLayout(orientation);

        java.util.Calendar cal = calendarContext.getCalendar();
        cal.setTime(startDate.get());

        // The pane takes the end hour before the start hour.
        WeekPrintPane weekPrintPane = new WeekPrintPane(this, cal, pageLayout, endHour, startHour);
        Utils.printRegions(tabPaneStyle.getScene().getWindow(), pageLayout, weekPrintPane);
    }

    /**
     * Print a day.
     * @param orientation The page orientation
     * @param startHour the start hour
     * @param endHour the end hour
     */
    public void onPrintDay(PageOrientation orientation, int startHour, int endHour) throws ConfigException {
        PageLayout pageLayout = createPageLayout(orientation);

        java.util.Calendar cal = calendarContext.getCalendar();
        cal.setTime(startDate.get());

        // Argument order here is end hour, start hour, then page layout, unlike the week pane.
        DayPrintPane dayPrintPane = new DayPrintPane(this, cal, endHour, startHour, pageLayout);
        Utils.printRegions(tabPaneStyle.getScene().getWindow(), pageLayout, dayPrintPane);
    }

    /**
     * Create a page layout.
     * @param orientation the orientation
     * @return the page layout
     */
    @SneakyThrows
    private static PageLayout createPageLayout(PageOrientation orientation) throws ConfigException {
        // Null when no printer is installed; that case becomes ConfigException, which onPrint
        // reports.
        Printer defaultPrinter = Printer.getDefaultPrinter();
        if (defaultPrinter == null) {
            throw new ConfigException();
        }
        // Always A4 with the printer's default margins; only the orientation varies.
        PageLayout pageLayout = defaultPrinter.createPageLayout(Paper.A4, orientation, MarginType.DEFAULT);
        return pageLayout;
    }

    /**
     * Print a month.
     * @param orientation The page orientation
     */
    public void onPrintMonth(PageOrientation orientation) throws ConfigException {
        PageLayout pageLayout = createPageLayout(orientation);

        java.util.Calendar start = calendarContext.getCalendar();
        start.setTime(startDate.get());
        // Snaps to the first of the start month, e.g. a start on the 17th prints from the 1st.
        start.set(java.util.Calendar.DAY_OF_MONTH, 1);

        // Cloned so the two Calendars are independent objects that start at the same first day.
        java.util.Calendar end = (java.util.Calendar) start.clone();

        // The pane takes end before start.
        MonthPrintPane monthPrintPane = new MonthPrintPane(this, end, start);
        Utils.printRegions(tabPaneStyle.getScene().getWindow(), pageLayout, monthPrintPane);
    }

    /**
     * Print agenda.
     * @param orientation The page orientation
     */
    public void onPrintAgenda(PageOrientation orientation) throws ConfigException {
        // Collects every day's table, printed once after the loop.
        StringBuilder html = new StringBuilder();

        java.util.Calendar cal = calendarContext.getCalendar();
        cal.setTime(startDate.get());

        DateFormat shortDateFormat = calendarContext.getShortDateFormat();
        DateFormat dateFormat = calendarContext.getDateFormat();
        DateFormat timeFormat = CalendarEventStore.createTimeFormat(calendarContext.getTimeZone());

        // Width of the time column, derived from the length of a formatted time.
        java.util.Calendar timeCal = calendarContext.getCalendar();
        // A fixed noon time gives a two-digit hour, so the formatted length reflects a wide time
        // value.
        timeCal.set(2020, java.util.Calendar.JANUARY, 1, 12, 0);
        // Column width in characters is twice the time length plus 3, e.g. 12:00 gives 5*2+3=13;
        // at 8 px per character that is 104 px.
        int timeWidth = timeFormat.format(timeCal.getTime()).length() * 2 + 3;
        int timeWidthPx = timeWidth * 8;

        // Options are read once, before the loop, from the current check box state.
        boolean showLocation = checkBoxLocation.isSelected();
        boolean showDescription = checkBoxDescription.isSelected();
        boolean showEmptyDays = checkAgendaEmptyDays.isSelected();

        // The do-while handles the start day even for a one-day range and continues while the day
        // is not after endDate, so both ends are included, e.g. the 3rd to the 5th gives three
        // days.
        do {
            List<CalendarItem> allEvents;
            // With tasksdisplayday on, items come through getEventsForDate, so a preset events
            // list applies; otherwise calendar data is queried directly and the preset list is not
            // used.
            if (PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayday", true)) {
                allEvents = calendarContext.filterEventList(getEventsForDate(cal.getTime(), false, false, false), true);
            } else {
                allEvents = new ArrayList<>(calendarContext.filterEvents(calendarContext.getEventsForDay(cal.getTime()), true));
            }

            // This local list shadows the events field for the rest of the loop body.
            List<CalendarItem> events = new ArrayList<>(CalendarDataManager.excludeTypedEvents(allEvents, PropertyUtils.getIntegerSetProperty("printcalendars", "")));
            // This local endDate is the next day's start and shadows the field inside the body;
            // the loop condition sits outside the body and still reads the field.
            Date endDate = calendarContext.addDays(1, cal.getTime());

            // A day with no items is skipped unless empty days are requested.
            if (showEmptyDays || events.size() > 0) {

                html.append("<table>");
                html.append("<thead>").append("</tr>");
                // Day heading spans 12 columns and uses the long date format.
                html.append("<th colspan=12").append(" align=\"left\"").append(">").append(dateFormat.format(cal.getTime())).append("</th>");
                html.append("</tr>").append("</thead>");
                // Only SimpleEvent and GTasksTask produce rows; other item types add nothing.
                events.forEach(i -> {
                    if (i instanceof SimpleEvent) {
                        SimpleEvent e = (SimpleEvent) i;
                        // All-day events show the localized allday text instead of a time range.
                        String startTime = e.isAllday() ? programSettings.bundle.getString("allday") : EventDisplayHelper.formatEventDescriptionTime(e, calendarContext, cal.getTime(), endDate, false, true);

                        html.append("<tr>");
                        // Event rows have three cells: fixed-width time, a square in the event's
                        // color, and the title.
                        html.append("<td width=\"").append(timeWidthPx).append("\">").append(startTime).append("</td>");
                        html.append("<td style=\"color:").append(DialogUtils.colorToHex(EventDisplayHelper.getEventColor(e, true, calendarContext.getCalendarOf(e), true))).append("\">").append("\u25A0").append("</td>");
                        // Titles with a completed marker are struck through; the title is escaped
                        // before insertion.
                        html.append("<td width=\"auto\"").append(EventDisplayHelper.hasCompletedMarker(e.getTitle()) ? " style=\"text-decoration: line-through\"" : "").append(">").append(escapeHtml(i.getDisplayTitle(calendarContext))).append("</td>");
                        html.append("</tr>");
                        // Location and description rows leave the first two cells empty so their
                        // text lines up under the title.
                        if (showLocation && e.isHasLocation()) {
                            html.append("<tr>");
                            html.append("<td width=\"").append(timeWidthPx).append("\">").append("</td>");
                            html.append("<td").append("></td>");
                            html.append("<td width=\"auto\">").append(escapeHtml(((SimpleEvent) i).getLocation())).append("</td>");
                            html.append("</tr>");
                        }
                        if (showDescription && e.isHasComment()) {
                            html.append("<tr>");
                            html.append("<td width=\"").append(timeWidthPx).append("\">").append("</td>");
                            html.append("<td").append("></td>");
                            html.append("<td width=\"auto\">").append(escapeHtml(((SimpleEvent) i).getDisplayComment())).append("</td>");
                            html.append("</tr>");
                        }
                    } else if (i instanceof GTasksTask) {
                        // A task uses one cell across 12 columns: a text checkbox, an optional
                        // short due date in parentheses, then the title.
                        GTasksTask t = (GTasksTask) i;
                        html.append("<tr>");
                        html.append("<td colspan=12").append(">");
                        html.append(t.isCompleted() ? "[x]" : "[ ]");
                        html.append(" ");
                        html.append(t.isHasDueDate() ? ("(" + shortDateFormat.format(t.getDueDateAsDate(calendarContext.getTimeZone())) + ")") : "");
                        html.append(escapeHtml(i.getDisplayTitle(calendarContext))).append("</td>");
                        html.append("</tr>");
                        if (showDescription && t.isHasNote()) {
                            html.append("<tr>");
                            html.append("<td colspan=12").append(">");
                            html.append("    ").append(escapeHtml(t.getDisplayNote())).append("</td>");
                            html.append("</tr>");
                        }
                    }
                });
                html.append("</table>");
                html.append("<p>&nbsp;</p>");
            }

            // Calendar arithmetic moves to the next day and handles month and year rollovers.
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
        } while (!cal.getTime().after(endDate.get()));


        HtmlPrinterCompanion.HtmlPrinter instance = HtmlPrinterCompanion.HtmlPrinter;
        // The page layout is created only here, after all HTML is built, so with no printer
        // ConfigException is thrown after the loop.
        instance.printHtml(html.toString(), tabPaneStyle.getScene().getWindow(), "agenda", createPageLayout(orientation));
    }

    /**
     * Encodes plain text for inclusion in HTML.
     * @param text the text
     * @return the encoded text
     */
    private static String escapeHtml(String text) {
        // Null passes through as null.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int idx = 0; idx < text.length(); idx++) {
            char c = text.charAt(idx);
            // Replaces the five characters with HTML meaning, e.g. a < b & c becomes a &lt; b
            // &amp; c.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
