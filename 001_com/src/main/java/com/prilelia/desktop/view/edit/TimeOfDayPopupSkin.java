/*
 * Replaces a string combo box's popup with a grid of clickable times, which is rebuilt on each
 * request. Clicking a cell writes that time, formatted with the app's time format, into the combo
 * and closes the popup. The cell whose text matches the current value is marked selected.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import javafx.scene.control.skin.ComboBoxListViewSkin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang.StringUtils;

public class TimeOfDayPopupSkin extends ComboBoxListViewSkin<String> {
	
	protected ComboBox<String> combo;
	private GridPane popupGrid;
	/**
	 * Rows are shifted down by this amount. It starts at 0 and subclasses can change it.
	 */
	protected int rowOffset;

	public TimeOfDayPopupSkin(ComboBox<String> combo) {
		super(combo);
		this.popupGrid = new GridPane();
		this.rowOffset = 0;
		this.combo = combo;	
	}
	
	@Override
	public Node getPopupContent() {
		
		popupGrid.getChildren().clear();
		popupGrid.getStyleClass().add("popup-window");
		
		DateTimeFormatter formatter = DateUtils.getTimeFormat();
		
		for (int hour = 0; hour < 24; hour++) {
			
			// Hours 0 to 11 start at column 0 and hours 12 to 23 start at column 4, with one row
			// per hour. For example, 14:00 lands in row 2, column 4.
			final int columnOffset = (hour/12) << 2;
			final int row = (hour % 12);
			
			final int intervals = PropertyUtils.getIntegerProperty("edittsteps", 0);
	
			final int minuteInterval;
		
			// A setting of 1 gives 20-minute steps; any other value gives 15.
			switch (intervals) {
			case 1:
				minuteInterval = 20;
				break;
			default:
				minuteInterval = 15;
			}
			
			for (int minutes = 0; minutes < 60; minutes+= minuteInterval) {

				final boolean isMinutes = (minutes != 0);
				final LocalTime time = LocalTime.of(hour, minutes);
				
			
				// Full hours show the formatted time, while other cells show only ":" and the
				// minutes, such as ":30".
				final Label l = new Label(isMinutes ? ":" + minutes : time.format(formatter));
				l.setMaxWidth(Double.MAX_VALUE);
				l.setAlignment(Pos.CENTER_RIGHT);
				l.getStyleClass().add("time-cell");
				
				if (StringUtils.equals( time.format(formatter), combo.getValue() )) {
					 l.getStyleClass().add("selected");
				}
				
				if (isMinutes) {
					l.getStyleClass().add("minutes-not-null");
				}
				
				l.setOnMouseClicked( m -> {
					combo.setValue( time.format(formatter) );
					hide();
				});
				
				// The column adds minutes / 15. With 15-minute steps that uses columns 0 to 3;
				// with 20-minute steps 0, 20 and 40 map to columns 0, 1 and 2.
				popupGrid.add(l, columnOffset + minutes / 15, row + rowOffset);
				
			}
			
		}
	
		return popupGrid;
	}
		
}
