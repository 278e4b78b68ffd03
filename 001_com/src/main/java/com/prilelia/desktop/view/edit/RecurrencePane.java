/*
 * A JavaFX VBox that lets the user switch an event's recurrence on or off. When it is on, the user
 * can pick an interval, a frequency, weekdays for weekly rules, a day-of-month pattern for monthly
 * rules, and an end condition: none, a date, or a count. The recurring checkbox drives
 * applyRecurringState, which loads values from the RecurrenceControl into the controls and reveals
 * the options grid; updateRecurrenceVisibility then shows only the controls that fit the chosen
 * frequency. Edits to most controls go through fireChangeListeners into a ChangeNotifier that the
 * constructor wires to the control's reset. createParseRecurrence reads the controls back into a
 * new ParsedRecurrence, using the date from recurrenceData.getUntilDate() as the anchor for
 * monthly and until-date values.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.foundation.ChangeNotifier;
import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.SegmentedButton;
import com.prilelia.desktop.view.ToggleButtonWithItem;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.sun.javafx.collections.ObservableListWrapper;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang.StringUtils;

/**
 * Pane for editing the recurrence of an event.
 * <p>
 * It is split into a checkbox, which decides whether the recurrence options should be displayed, and a configuration grid
 * which sets the actual recurrence options.
 */
public class RecurrencePane extends VBox {

    /**
     * End-condition segments in the order UNLIMITED, DATE, COUNT, so indices 0, 1 and 2 in
     * applyRecurringState map onto them; COUNT exists only when recurrenceControl.isUnlimited()
     * was true at construction.
     */
    private final SegmentedButton<ToggleButtonWithItem<RecurrenceUntilType>> untilButtons;
    private final DatePicker untilDatePicker;
    private final TextField untilCountField;
    /**
     * Supplies the time zone, the first-weekday setting, Calendar instances and the day arithmetic
     * used for every date conversion in this pane.
     */
    private final CalendarDataManager calendarSettings;
    /**
     * Holds the constructor's initial state; isRecurring reads the checkbox itself, not this
     * field.
     */
    private boolean recurring;

    /**
     * Empty hook called once from the constructor after the recurring checkbox is added and before
     * the options grid, so any subclass additions appear between the two.
     */
    protected void addAdditionalCheckboxes(OptionPanelBuilder optionPanelBuilder, ResourceBundle resourceBundle, RecurrenceControl control) {
    }

    // Various UI elements
    public ComboBox<RecurrenceType> comboBoxRecurrence;
    public ComboBox<MonthRecurrenceOption> comboBoxRecurringMonth;
    public ComboBox<Integer> comboBoxInterval;
    public VBox gridRecurring;
    public FlowPane paneRecurrenceWeekdays;
    public CheckBox checkBoxRecurring;

    /**
     * Indexed by weekday with 0 for Sunday through 6 for Saturday, not by display position; index
     * i pairs with weekday number i + 1 in ParsedRecurrence.
     */
    private CheckBox[] weekdayCheckBoxes = new CheckBox[7];

    /**
     * Our own listener objects to call when something has been changed.
     */
    private ChangeNotifier changeListeners = new ChangeNotifier();

    /**
     * The data of the recurrence.
     */
    private RecurrenceControl recurrenceData;

    /**
     * @param checkboxLabel               The label for the "Recurrence" checkbox.
     * @param bundle                      The resource bundle for the labels of the pane
     * @param recurrence                  Whether the recurrence checkbox is initially selected.
     * @param recurrenceControl           Holds the recurrence data shown by this pane
     */
    public RecurrencePane(String checkboxLabel, ResourceBundle bundle, CalendarDataManager calendarSettings, boolean recurrence, RecurrenceControl recurrenceControl) {
        this.calendarSettings = calendarSettings;
        this.recurring = recurrence;

        this.recurrenceData = recurrenceControl;

        OptionPanelBuilder optionPanelBuilder = new OptionPanelBuilder(this);

        // Its initial selection is set later, before its listener is attached.
        checkBoxRecurring = new CheckBox(checkboxLabel);
        optionPanelBuilder.addRegionWithTopMargin(checkBoxRecurring, 16);

        addAdditionalCheckboxes(optionPanelBuilder, bundle, recurrenceControl);

        /* Recurrence options */
        gridRecurring = new VBox(5);
        optionPanelBuilder.addRegionWithTopMargin(gridRecurring, 5);

        // Repeat interval
        HBox repeatIntervalBox = new HBox(5);
        comboBoxInterval = new ComboBox<Integer>();
        repeatIntervalBox.getChildren().add(comboBoxInterval);

        // Repeat type
        comboBoxRecurrence = new ComboBox<RecurrenceType>();
        repeatIntervalBox.getChildren().add(comboBoxRecurrence);

        gridRecurring.getChildren().add(repeatIntervalBox);

        // Weekdays
        // the spacing between the individual checkboxes
        paneRecurrenceWeekdays = new FlowPane(10, 5);
        gridRecurring.getChildren().add(paneRecurrenceWeekdays);

        // Recurrence by month option
        HBox recurringMonthBox = new HBox(5);
        comboBoxRecurringMonth = new ComboBox<MonthRecurrenceOption>();
        recurringMonthBox.getChildren().add(comboBoxRecurringMonth);
        gridRecurring.getChildren().add(recurringMonthBox);

        // Options for limiting when a recurring appointment ends
        List<ToggleButtonWithItem<RecurrenceUntilType>> buttons = new ArrayList<>();
        // Button order must stay UNLIMITED, DATE, COUNT to keep the index mapping in
        // applyRecurringState.
        buttons.add(new ToggleButtonWithItem(bundle.getString("unlimited"), RecurrenceUntilType.UNLIMITED));
        buttons.add(new ToggleButtonWithItem(ContactTextUtils.capitalizeFirst(bundle.getString("limiteddate")), RecurrenceUntilType.DATE));
        // The COUNT choice and its field are only offered when the control reports an unlimited
        // recurrence.
        if (recurrenceControl.isUnlimited()) {
            buttons.add(new ToggleButtonWithItem(ContactTextUtils.capitalizeFirst(bundle.getString("limitedcount")), RecurrenceUntilType.COUNT));
        }
        untilButtons = new SegmentedButton<>(buttons.toArray(new ToggleButtonWithItem[buttons.size()]));
        untilButtons.setSegmentsFillWidth(true);
        gridRecurring.getChildren().add(untilButtons);

        untilCountField = new TextField();
        // The pattern "#" is used only to check that typed text parses as a number.
        final DecimalFormat integerDecimalFormat = new DecimalFormat("#");

        // Vetoes edits by returning null. "12" is accepted; "12a" is rejected because parsing
        // stops at index 2, short of length 3.
        untilCountField.setTextFormatter(new TextFormatter<>((TextFormatter.Change t) -> {
            // Empty text is accepted so the user can clear the field.
            if (t.getControlNewText().isEmpty()) {
                return t;
            }
            ParsePosition parsePosition = new ParsePosition(0);
            Number object = integerDecimalFormat.parse(t.getControlNewText(), parsePosition);

            // Rejects the edit if nothing parsed or trailing characters remain unparsed.
            if (object == null || parsePosition.getIndex() < t.getControlNewText().length()) {
                return null;
            } else {
                return t;
            }
        }));

        // Added only together with the COUNT button, so the count field cannot be reached
        // otherwise.
        if (recurrenceControl.isUnlimited()) {
            gridRecurring.getChildren().add(untilCountField);
        }

        untilDatePicker = new DatePicker();
        untilDatePicker.setMaxWidth(Double.MAX_VALUE);
        gridRecurring.getChildren().add(untilDatePicker);

        // Shows only the input that fits the chosen end type; setManaged(false) also removes
        // hidden controls from layout, so they take no space. It is registered before the initial
        // state is applied, so the setSelected call in applyRecurringState sets this visibility.
        untilButtons.selectedButtonProperty().addListener((ObservableValue<? extends ToggleButtonWithItem<RecurrenceUntilType>> ov, ToggleButtonWithItem<RecurrenceUntilType> old_toggle, ToggleButtonWithItem<RecurrenceUntilType> new_toggle) -> {
            switch (new_toggle.getItem()) {
                case UNLIMITED:
                    untilCountField.setVisible(false);
                    untilCountField.setManaged(false);
                    untilDatePicker.setVisible(false);
                    untilDatePicker.setManaged(false);
                    break;
                case COUNT:
                    untilCountField.setVisible(true);
                    untilCountField.setManaged(true);
                    untilDatePicker.setVisible(false);
                    untilDatePicker.setManaged(false);
                    break;
                case DATE:
                    untilCountField.setVisible(false);
                    untilCountField.setManaged(false);
                    untilDatePicker.setVisible(true);
                    untilDatePicker.setManaged(true);
                    break;
            }
            fireChangeListeners();
        });

        // Set the correct values.
        if (recurrenceControl.getRecurrence() != null && recurrenceControl.getRecurrence().getUntilDatetime() != null) {
            // Converts the stored until instant to a calendar day in the calendar's time zone, not
            // the system zone.
            untilDatePicker.valueProperty().setValue(LocalDate.from(Instant.ofEpochMilli(recurrenceControl.getRecurrence().getUntilDatetime().getTime()).atZone(calendarSettings.getTimeZone().toZoneId())));
        }

        // Deal with the weekday check boxes.
        for (int i = 0; i < 7; i++) {
            // Rotates the display order to start at the configured first day. With a setting of 2,
            // i = 0 gives weekday 1 and i = 6 gives (6 + 1) % 7 = 0.
            int weekday = (i + calendarSettings.getFirstDayOfWeekSetting() - 1) % 7;

            // shortWeekdays is indexed from 1 for Sunday to 7 for Saturday, hence weekday + 1.
            CheckBox checkBox = new CheckBox(DateFormatSymbols.getInstance().getShortWeekdays()[weekday + 1]);
            checkBox.selectedProperty().addListener((Observable o) -> {
                fireChangeListeners();
            });

            // Stored by weekday rather than by loop position, so the array stays Sunday-based
            // whatever order the boxes are shown in.
            weekdayCheckBoxes[weekday] = checkBox;
            paneRecurrenceWeekdays.getChildren().add(checkBox);
        }

        // Fill the types of different recurrences supported by the view.
        List<RecurrenceType> recurrenceTypes = new ArrayList<RecurrenceType>();
        // NO_RECURRENCE is not offered as a choice; turning recurrence off is done with the
        // checkbox.
        recurrenceTypes.add(RecurrenceType.DAILY);
        recurrenceTypes.add(RecurrenceType.WEEKLY);
        recurrenceTypes.add(RecurrenceType.MONTHLY);
        recurrenceTypes.add(RecurrenceType.YEARLY);

        comboBoxRecurrence.setItems(new ObservableListWrapper<RecurrenceType>(recurrenceTypes));
        comboBoxRecurrence.valueProperty().addListener(new ChangeListener<RecurrenceType>() {
            public void changed(ObservableValue<? extends RecurrenceType> value, RecurrenceType oldRecurrenceType, RecurrenceType newRecurrenceType) {
                updateRecurrenceVisibility(newRecurrenceType);
            }
        });

        // Set before the listener below is attached, so this does not trigger applyRecurringState;
        // the explicit call at the end of the constructor applies the state exactly once.
        checkBoxRecurring.setSelected(recurrence);
        checkBoxRecurring.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            applyRecurringState(newValue);
        });


        untilDatePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            fireChangeListeners();
        });


        untilCountField.textProperty().addListener((observable, oldValue, newValue) -> fireChangeListeners());


        // Registered before the initial applyRecurringState, so change notifications raised while
        // the view is filled reach recurrenceControl::reset.
        changeListeners.addListener(recurrenceControl::reset);

        // Apply the initial state of the view.
        applyRecurringState(recurrence);
    }

    /**
     * Updates the view in case we have changed the recurrence state.
     *
     * @param newState The new recurrence state. If set to <tt>true</tt> we will show the recurrence options.
     */
    private void applyRecurringState(Boolean newState) {
        // setManaged follows visibility so the collapsed grid leaves no empty space.
        gridRecurring.setVisible(newState);
        gridRecurring.setManaged(newState);

        if (newState) {

            // A null until date makes the control refresh itself before its data is read.
            if (recurrenceData.getUntilDate() == null) {
                recurrenceData.refresh();
            }

            // Just set to daily.
            if (recurrenceData.getRecurrence() == null) {
                // With no recurrence stored, a daily one is created as the starting point.
                ParsedRecurrence pr = new ParsedRecurrence();
                pr.setFreq(RecurrenceFreqType.DAILY);
                recurrenceData.setRecurrence(pr);
            }

            // Saves to the control while the until date is still null.
            if (recurrenceData.getRecurrence() != null && recurrenceData.getUntilDate() == null) {
                recurrenceData.save();
            }

            comboBoxInterval.setItems(new ObservableListWrapper<Integer>(Utils.integersFrom(1, 1000)));
            // Stored intervals below 1 are shown as 1; an interval of 0 appears as 1.
            comboBoxInterval.setValue(Math.max(1, recurrenceData.getRecurrence().getInterval()));
            // Attached after setValue, so filling the value does not fire a change.
            comboBoxInterval.valueProperty().addListener(new ChangeListener<Integer>() {
                @Override
                public void changed(ObservableValue<? extends Integer> value, Integer oldValue, Integer newValue) {
                    // Refresh after changing it.
                    fireChangeListeners();
                }
            });

            // Recurrence on certain weekdays just display for weekly.
            paneRecurrenceWeekdays.setVisible(recurrenceData.getRecurrence().getFreq() == RecurrenceFreqType.WEEKLY);
            // Copies each stored weekday into its box using the Sunday-based index, so box i
            // reflects weekday i + 1.
            for (int i = 0; i < 7; i++) {
                // Start is sunday in this class.
                weekdayCheckBoxes[i].setSelected(recurrenceData.getRecurrence().isActiveOnWeekday(i + 1));
            }

            // Refresh the recurrence by month.
            refreshMonthOptions();

            // Limit recurrence: 0 = unlimited, 1 = until date, 2 = count.
            untilButtons.setSelected((recurrenceData.getRecurrence().getUntilDatetime() != null) ? 1 : ((recurrenceData.getRecurrence().getCountlimit() > 0) ? 2 : 0));

            // What kind of recurrence is set?
            this.comboBoxRecurrence.setValue(this.isRecurring() ? (recurrenceData.getRecurrence().getFreq() == RecurrenceFreqType.DAILY ? RecurrenceType.DAILY : (recurrenceData.getRecurrence().getFreq() == RecurrenceFreqType.WEEKLY ? RecurrenceType.WEEKLY : (recurrenceData.getRecurrence().getFreq() == RecurrenceFreqType.MONTHLY ? RecurrenceType.MONTHLY : (recurrenceData.getRecurrence().getFreq() == RecurrenceFreqType.YEARLY ? RecurrenceType.YEARLY : RecurrenceType.NO_RECURRENCE)))) : RecurrenceType.NO_RECURRENCE);

            // Called directly because setValue only notifies the combo's listener when the value
            // changes; this keeps visibility correct even when the frequency is unchanged. The end
            // type is chosen by precedence: an until datetime selects index 1 even if a count is
            // also set, a positive count selects 2, otherwise 0.
            updateRecurrenceVisibility(comboBoxRecurrence.getValue());
        } else {
            // Turning recurrence off changes no controls, but listeners are still told.
            fireChangeListeners();
        }
    }

    /**
     * Rebuilds the six monthly choices from the date returned by getUntilDate and selects the one
     * that matches the stored rule; labels use that date's day of month and weekday.
     */
    private void refreshMonthOptions() {
        // weekdayWithinMonth is the week-of-month ordinal: day 7 gives (7 - 1) / 7 + 1 = 1, day 15
        // gives 3, and days 29 to 31 give 5.
        int weekdayWithinMonth = -1;

        Calendar untilDatetime = null;
        if (recurrenceData.getUntilDate() != null) {
            untilDatetime = calendarSettings.getCalendar();
            untilDatetime.setTime(recurrenceData.getUntilDate());
            weekdayWithinMonth = (untilDatetime.get(Calendar.DATE) - 1) / 7 + 1;
        } else {
            // Without an anchor date, the month combo keeps its previous items and value.
            return;
        }

        List<MonthRecurrenceOption> monthRecurrenceOptions = new ArrayList<MonthRecurrenceOption>();
        // Options are added in the same order as MonthRecurrenceType.
        MonthRecurrenceOption monthRecurrenceOptionEveryX = new MonthRecurrenceOption(this, MonthRecurrenceType.EVERY_X, MessageFormat.format("every {0}.", untilDatetime.get(Calendar.DATE)));
        monthRecurrenceOptions.add(monthRecurrenceOptionEveryX);

        // getWeekdays is indexed by the Calendar DAY_OF_WEEK value, so it yields the anchor date's
        // weekday name.
        MonthRecurrenceOption monthRecurrenceOptionWeekdayX = new MonthRecurrenceOption(this, MonthRecurrenceType.WEEKDAY_X, MessageFormat.format("{0} {1}", ContactTextUtils.ordinalName(weekdayWithinMonth), DateFormatSymbols.getInstance().getWeekdays()[untilDatetime.get(Calendar.DAY_OF_WEEK)]));
        monthRecurrenceOptions.add(monthRecurrenceOptionWeekdayX);

        MonthRecurrenceOption monthRecurrenceOptionWorkdayX = new MonthRecurrenceOption(this, MonthRecurrenceType.WORKDAY_X, MessageFormat.format("{0} {1}", ContactTextUtils.ordinalName(weekdayWithinMonth), "workday"));
        monthRecurrenceOptions.add(monthRecurrenceOptionWorkdayX);

        MonthRecurrenceOption monthRecurrenceOptionLastWeekday = new MonthRecurrenceOption(this, MonthRecurrenceType.LAST_WEEKDAY, MessageFormat.format("{0} {1}", "Last", DateFormatSymbols.getInstance().getWeekdays()[untilDatetime.get(Calendar.DAY_OF_WEEK)]));
        monthRecurrenceOptions.add(monthRecurrenceOptionLastWeekday);

        MonthRecurrenceOption monthRecurrenceOptionLastWorkday = new MonthRecurrenceOption(this, MonthRecurrenceType.LAST_WORKDAY, MessageFormat.format("{0} {1}", "Last", "workday"));
        monthRecurrenceOptions.add(monthRecurrenceOptionLastWorkday);

        MonthRecurrenceOption monthRecurrenceOptionLastDay = new MonthRecurrenceOption(this, MonthRecurrenceType.LAST_DAY, "Last day");
        monthRecurrenceOptions.add(monthRecurrenceOptionLastDay);

        MonthRecurrenceOption recurringMonth;

        // A monthWeek of -1 means "last": all weekdays active gives LAST_DAY, at most one gives
        // LAST_WEEKDAY, several give LAST_WORKDAY. A positive monthWeek picks WORKDAY_X or
        // WEEKDAY_X the same way, and anything else falls back to EVERY_X.
        if (recurrenceData.getRecurrence() != null && recurrenceData.getRecurrence().getMonthWeek() == -1) {
            if (recurrenceData.getRecurrence().isAllWeekdaysSelected()) {
                recurringMonth = monthRecurrenceOptionLastDay;
            } else {
                if (!recurrenceData.getRecurrence().isMoreThanOneWeekdaySelected()) {
                    recurringMonth = monthRecurrenceOptionLastWeekday;
                } else {
                    recurringMonth = monthRecurrenceOptionLastWorkday;
                }
            }
        } else {
            if (recurrenceData.getRecurrence() != null && recurrenceData.getRecurrence().getMonthWeek() > 0) {
                if (recurrenceData.getRecurrence().isMoreThanOneWeekdaySelected()) {
                    recurringMonth = monthRecurrenceOptionWorkdayX;
                } else {
                    recurringMonth = monthRecurrenceOptionWeekdayX;
                }
            } else {
                recurringMonth = monthRecurrenceOptionEveryX;
            }
        }
        // Items are replaced on each call, so the selection above must refer to objects in this
        // new list.
        comboBoxRecurringMonth.setItems(new ObservableListWrapper<MonthRecurrenceOption>(monthRecurrenceOptions));
        comboBoxRecurringMonth.setValue(recurringMonth);
    }

    /**
     * Updates the visibility of single UI elements depending on the recurrenceType
     *
     * @param recurrenceType The recurrenceType to set for this recurrence.
     */
    private void updateRecurrenceVisibility(RecurrenceType recurrenceType) {

        // interval - don't show for no recurrence
        if (recurrenceType == RecurrenceType.NO_RECURRENCE) {
            // The interval is hidden only for NO_RECURRENCE.
            comboBoxInterval.setVisible(false);
            comboBoxInterval.setManaged(false);
        } else {
            comboBoxInterval.setVisible(true);
            comboBoxInterval.setManaged(true);
        }

        // weekdays - only display for weekly
        if (recurrenceType == RecurrenceType.WEEKLY) {
            paneRecurrenceWeekdays.setVisible(true);
            paneRecurrenceWeekdays.setManaged(true);
        } else {
            paneRecurrenceWeekdays.setVisible(false);
            paneRecurrenceWeekdays.setManaged(false);
        }

        // month/week day combo - only display for monthly
        if (recurrenceType == RecurrenceType.MONTHLY) {
            comboBoxRecurringMonth.setVisible(true);
            comboBoxRecurringMonth.setManaged(true);
        } else {
            comboBoxRecurringMonth.setVisible(false);
            comboBoxRecurringMonth.setManaged(false);
        }


        // Every visibility update also notifies listeners, including the one made from the
        // recurrence combo's listener.
        fireChangeListeners();
    }


    /**
     * Empties the notifier's listener collection directly; later changes notify nothing until
     * listeners are added again.
     */
    public void clearRecurrenceChangedListeners() {
        this.changeListeners.listeners.clear();
    }

    /**
     * Notifies the listeners that the recurrence settings have changed.
     */
    private void fireChangeListeners() {
        changeListeners.notifyChanged();
    }

    /**
     * Do we have a recurrence?
     */
    public boolean isRecurring() {
        // Reads the live checkbox state.
        return this.checkBoxRecurring.isSelected();
    }

    /**
     * Creates and returns a <tt>ParsedRecurrence</tt> object that represents the settings of this pane.
     */
    public ParsedRecurrence createParseRecurrence() {
        // Builds a fresh object from the current control values each time; nothing from the
        // RecurrenceControl's recurrence is copied except through the anchor date.
        ParsedRecurrence parsedRecurrence = new ParsedRecurrence();
        RecurrenceType recurrenceType = comboBoxRecurrence.getValue();
        // With no combo value the frequency defaults to DAILY; NO_RECURRENCE would pass its null
        // frequency.
        parsedRecurrence.setFreq(recurrenceType != null ? recurrenceType.getFreq() : RecurrenceFreqType.DAILY);
        parsedRecurrence.setInterval(comboBoxInterval.getValue());

        if (parsedRecurrence.getFreq() == RecurrenceFreqType.WEEKLY) {
            for (int i = 0; i < 7; i++) {
                // Box i is written to weekday i + 1, matching how applyRecurringState read them.
                parsedRecurrence.setActiveOnWeekday(i + 1, weekdayCheckBoxes[i].isSelected());
            }
        }

        if (parsedRecurrence.getFreq() == RecurrenceFreqType.MONTHLY) {
            // The date from getUntilDate is the anchor for the week ordinal, as in
            // refreshMonthOptions.
            Calendar untilDatetime = calendarSettings.getCalendar();
            untilDatetime.setTime(recurrenceData.getUntilDate());
            // Same ordinal as refreshMonthOptions: day 22 gives (22 - 1) / 7 + 1 = 4.
            int weekdayWithinMonth = (untilDatetime.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;

            MonthRecurrenceType monthRecurrenceType = comboBoxRecurringMonth.getValue().monthType;
            // Each case writes the monthWeek and weekday pattern that refreshMonthOptions maps
            // back to the same choice: 0 is a plain date, a positive value is the nth week, and -1
            // is the last.
            switch (monthRecurrenceType) {
                case EVERY_X:
                    // date
                    parsedRecurrence.setMonthWeek(0);
                    parsedRecurrence.clearRecDays();
                    break;
                // The nth weekday keeps no weekday flags, only the ordinal.
                case WEEKDAY_X:
                    // xth weekday per month
                    parsedRecurrence.setMonthWeek(weekdayWithinMonth);
                    parsedRecurrence.clearRecDays();
                    break;
                // With day 1 as Sunday, the loop activates days 2 to 6, Monday to Friday, and
                // clears 1 and 7.
                case WORKDAY_X:
                    // xth workday per month
                    parsedRecurrence.setMonthWeek(weekdayWithinMonth);
                    for (int i = 0; i < 7; i++) {
                        // Start is sunday in this class.
                        parsedRecurrence.setActiveOnWeekday(i + 1, (i + 1 != 7) && (i + 1 != 1));
                    }
                    break;
                // The last weekday keeps no flags, so refreshMonthOptions sees at most one
                // selected day and picks LAST_WEEKDAY again.
                case LAST_WEEKDAY:
                    parsedRecurrence.setMonthWeek(-1);
                    parsedRecurrence.clearRecDays();
                    break;
                // Monday to Friday with -1; refreshMonthOptions reads several selected days back
                // as LAST_WORKDAY.
                case LAST_WORKDAY:
                    parsedRecurrence.setMonthWeek(-1);
                    for (int i = 0; i < 7; i++) {
                        // Start is sunday in this class.
                        parsedRecurrence.setActiveOnWeekday(i + 1, (i + 1 != 7) && (i + 1 != 1));
                    }
                    break;
                // All seven days with -1; refreshMonthOptions reads this back as LAST_DAY.
                case LAST_DAY:
                    parsedRecurrence.setMonthWeek(-1);
                    for (int i = 0; i < 7; i++) {
                        // Start is sunday in this class.
                        parsedRecurrence.setActiveOnWeekday(i + 1, true);
                    }
                    break;
                default:
                    // safety: do nothing
                    break;
            }
        }

        ToggleButtonWithItem<RecurrenceUntilType> selectedButton = untilButtons.getSelectedButton();
        // UNLIMITED leaves the until date and count unset.
        switch (selectedButton.getItem()) {
            case UNLIMITED:
                break;
            case DATE:
                if (untilDatePicker.getValue() == null) {
                    // An empty picker is first filled with the anchor date plus 10 days, in the
                    // calendar's time zone, and the user sees that value.
                    untilDatePicker.setValue(LocalDate.from(Instant.ofEpochMilli(calendarSettings.addDays(10, recurrenceData.getUntilDate()).getTime()).atZone(calendarSettings.getTimeZone().toZoneId())));
                }
                // The end is taken as 23:59:59 of the picked day in the system default zone.
                Date until = Date.from(untilDatePicker.valueProperty().get().atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant());
                // An end before the anchor date is replaced by the anchor plus one day.
                if (until.before(recurrenceData.getUntilDate())) {
                    until = calendarSettings.addDays(1, recurrenceData.getUntilDate());
                }
                parsedRecurrence.setUntilDatetime(until);
                // The until value is stored as a day without time, tagged with the calendar's zone
                // ID.
                parsedRecurrence.setUntilHasTime(false);
                parsedRecurrence.setUntilTz(calendarSettings.getTimeZone().getID());
                break;
            case COUNT:
                if (!StringUtils.isEmpty(untilCountField.getText())) {
                    // An empty count field leaves the count limit unset.
                    parsedRecurrence.setCountlimit(Integer.parseInt(untilCountField.getText()));
                }
                break;
        }

        return parsedRecurrence;
    }

    /**
     * Constant order matches the order of options built in refreshMonthOptions.
     */
    public enum MonthRecurrenceType {EVERY_X, WEEKDAY_X, WORKDAY_X, LAST_WEEKDAY, LAST_WORKDAY, LAST_DAY}

    /**
     * Combo items for the frequency; each carries a display label and the matching
     * RecurrenceFreqType.
     */
    public enum RecurrenceType {
        /**
         * Has no frequency; createParseRecurrence would pass this null on.
         */
        NO_RECURRENCE("No recurrence", null),
        DAILY("Daily", RecurrenceFreqType.DAILY),
        WEEKLY("Weekly", RecurrenceFreqType.WEEKLY),
        MONTHLY("Monthly", RecurrenceFreqType.MONTHLY),
        YEARLY("Yearly", RecurrenceFreqType.YEARLY);

        private String label;
        private RecurrenceFreqType freq;

        RecurrenceType(String label, RecurrenceFreqType freq) {
            this.label = label;
            this.freq = freq;
        }

        @Override
        public final String toString() {
            // The combo shows this label because ComboBox displays toString by default.
            return this.label;
        }

        public final RecurrenceFreqType getFreq() {
            return this.freq;
        }
    }

    /**
     * Items carried by the end-condition toggle buttons and switched on in both the button
     * listener and createParseRecurrence.
     */
    enum RecurrenceUntilType {
        UNLIMITED, DATE, COUNT
    }

    /**
     * Re-derives the monthly options from the current anchor date without touching the other
     * controls or notifying listeners.
     */
    public void refreshDate() {
        refreshMonthOptions();
    }
}
