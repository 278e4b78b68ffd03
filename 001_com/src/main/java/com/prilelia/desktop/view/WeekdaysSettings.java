/*
 * Edits a seven-character weekday mask stored under a property key, with one checkbox per day from
 * Monday to Sunday, where '1' marks a selected day. Each checkbox reads its own character at
 * construction and writes back only that character when toggled.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.text.SimpleDateFormat;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;

public class WeekdaysSettings extends FlowPane {

	public WeekdaysSettings(final String property, final String defaultPropertyValue) {
		super();

		setHgap(32);
		setVgap(8);

        SimpleDateFormat df = new SimpleDateFormat();
		for (int i=0; i<7; ++i) {
			String[] weekdays = df.getDateFormatSymbols().getWeekdays();
			final int finalI = i;

            // map Monday-first positions to Calendar weekday indices
            int rightIndex = 2;
            switch (finalI) {
                case 0:rightIndex=2;break;
                case 1:rightIndex=3;break;
                case 2:rightIndex=4;break;
                case 3:rightIndex=5;break;
                case 4:rightIndex=6;break;
                case 5:rightIndex=7;break;
                case 6:rightIndex=1;break;
            }

			// DateFormatSymbols weekday names use Calendar indices 1 (Sunday) to 7 (Saturday), so
			// position 6 maps to index 1 and shows Sunday.
			CheckBox checkBox = new CheckBox(weekdays[rightIndex]);
			// The stored or default value needs at least seven characters, otherwise charAt throws
			// StringIndexOutOfBoundsException.
			checkBox.setSelected((PropertyUtils.getPropertyOrDefault(property, defaultPropertyValue).charAt(i)=='1'));
			checkBox.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                // Re-reads the current value so edits made through the other checkboxes are kept:
                // "1111100" with Sunday ticked becomes "1111101".
                StringBuilder builder = new StringBuilder(PropertyUtils.getPropertyOrDefault(property, defaultPropertyValue));
                builder.setCharAt(finalI, (boolean) newValue?'1':'0');
                PropertyUtils.setProperty(property, builder.toString());
            });
			this.getChildren().add(checkBox);

		}

	}
}
