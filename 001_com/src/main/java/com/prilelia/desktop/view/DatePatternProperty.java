/*
 * Pattern property that rebuilds the picker's DateTimeFormatter on each set, so the stored pattern
 * and the formatter stay in step.
 */
package com.prilelia.desktop.view;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleObjectProperty;

final class DatePatternProperty extends SimpleObjectProperty<String> {
    private DateTimePicker picker;

    DatePatternProperty(DateTimePicker picker) {
        this.picker = picker;
    }

    @Override
    public final void set(String pattern) {
        super.set(pattern);
        this.picker.formatter = DateTimeFormatter.ofPattern(pattern);
    }
}
