/*
 * Editable combo box that keeps a duration in minutes in step with its text. Typed or chosen text
 * is parsed into durationInMinutes when the value changes or focus leaves. Setting the minutes or
 * toggling allday formats the number back into text, and that text is parsed again. The drop-down
 * offers quarter hours from 00:00 to 05:45, or 1 to 14 days in all-day mode.
 */
package com.prilelia.desktop.view.custom;

import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.ComboBox;

/**
 * Custom component to enter a duration.
 */
public class DurationTextField extends ComboBox<String> {
    public BooleanProperty allday = new SimpleBooleanProperty();
    public IntegerProperty durationInMinutes = new SimpleIntegerProperty();
    private boolean lastAllday;

    public DurationTextField() {
        super();
        allday.addListener((observable, oldValue, newValue) -> {
            showDurationValue();
        });

        focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Losing focus re-parses the current value so the minutes follow typed text.
            if (newValue == false) {
                parseValue(getValue());
            }
        });
        valueProperty().addListener((observable, oldValue, newValue) -> {
            parseValue(newValue);
        });

        setEditable(true);

        rebuildItems();

    }

    private void rebuildItems() {
        // Rebuilds only when the mode has changed since the last build or no items exist yet.
        // lastAllday starts false, so the first call builds the hour list.
        if (lastAllday != isAllday()
                || getItems() == null
                || getItems().size() == 0) {
            List<String> items = new ArrayList<>();
            if (isAllday()) {
                items.add("1 day");
                for (int i = 2; i <= 14; i++) {
                    items.add(i + " days");
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    items.add(String.format("%02d:%02d", i, 0));
                    items.add(String.format("%02d:%02d", i, 15));
                    items.add(String.format("%02d:%02d", i, 30));
                    items.add(String.format("%02d:%02d", i, 45));
                }
            }
            setItems(new ObservableListWrapper<>(items));

            lastAllday = isAllday();
        }
    }

    /**
     * Responsible to parse value given in string format
     * @param value time value given in string format
     */
    private void parseValue(String value) {
        if (value == null) {
            durationInMinutes.set(0);
            return;
        }

        if(isAllday()) {
            // All-day text keeps only its leading digits and becomes whole days minus one minute,
            // e.g. "2 days" gives 2 * 1440 - 1 = 2879.
            durationInMinutes.set(Integer.parseInt(value
                    .trim()
                    .replaceAll("[^0-9].*$","")) * 60 * 24 - 1);
        } else {
            // For "01:30" the tokens are 1 and 30, giving 90 minutes.
            String[] tokens = value.split(":");
            try {
                int hours = Integer.parseInt(tokens[0]);
                int minutes = Integer.parseInt(tokens[1]);
                durationInMinutes.set(hours * 60 + minutes);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // not a 00:00 value, keep the previous duration
            }
        }
    }

    /**
     * Show duration value in a 00:00 format, or in days for all-day durations
     */
    private void showDurationValue() {
        rebuildItems();

        if (isAllday()) {
            // Inverse of the all-day parse: 2879 / 60 / 24 = 1, plus 1, shows "2 days". A plain 90
            // minutes shows "1 days".
            setValue(durationInMinutes.get() / 60 / 24 + 1 + " days");
        } else {
            int hours = durationInMinutes.get() / 60;
            int minutes = durationInMinutes.get() % 60;
            // 90 minutes shows "01:30". setValue fires the value listener, which parses the text
            // straight back.
            setValue(String.format("%02d:%02d", hours, minutes));
        }
    }

    public boolean isAllday() {
        return allday.get();
    }

    public BooleanProperty alldayProperty() {
        return allday;
    }

    public void setAllday(boolean allday) {
        this.allday.set(allday);
    }

    public int getDurationInMinutes() {
        return durationInMinutes.get();
    }

    public IntegerProperty durationInMinutesProperty() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes) {
        this.durationInMinutes.set(durationInMinutes);
        showDurationValue();
    }
}
