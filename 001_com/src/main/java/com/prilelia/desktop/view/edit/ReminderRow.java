/*
 * Edits one reminder of an event as a row of controls: delete button, editable amount, time unit
 * and delivery method. The initial offset in minutes is split into the largest whole unit for
 * display. Every edit writes the values back into the reminder before the change listener is told.
 * Deleting only hides and flags the row; saveChangesIntoEvent applies the deletion, or adds a new
 * reminder, later.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.BaseReminder;
import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

public class ReminderRow extends HBox {

	private ComboBox<Integer> amountBox;
	private ComboBox<Utils.Timerange> unitBox;
	private ComboBox<ReminderMethod> methodBox;
	
	private Reminder reminder;
	
	/**
	 * Set by the delete button and never cleared. saveChangesIntoEvent checks it to remove the
	 * reminder instead of updating it.
	 */
	private boolean deleted;
	private ReminderDeleteListener deletedListener;
	private ReminderChangeListener changedListener;
	
	public ReminderRow(Reminder r, SimpleEvent event, CalendarDataManager calendarDataManager, ResourceBundle resources) {
		this.reminder = r;
		
		setSpacing(5);
		setAlignment(Pos.CENTER_LEFT);
		setPadding(new Insets(0, 0, 2, 0));
		
		// The row is hidden and unmanaged rather than taken out of its parent, so it frees its
		// layout space but can still answer isDeleted.
		Node delButton = Utils.minusButton(l -> {
			deleted = true;
			// remove its components
			this.setVisible(false);
			this.setManaged(false);
			if (this.deletedListener != null) {
				this.deletedListener.reminderDeleted(reminder);
			}			
		});
		this.getChildren().add(delButton);
		
		this.amountBox = new ComboBox<>();
		
		this.amountBox.setEditable(true);
		this.amountBox.setConverter(new IntegerStringConverter());
		this.amountBox.setMinWidth(50);
		// Sized to the rendered width of three digits plus 45 pixels of room.
		this.amountBox.setPrefWidth(new Text("000").getBoundsInLocal().getWidth() + 45);
		
		this.amountBox.setItems(new ObservableListWrapper<Integer>(Utils.integersFrom(0, 1000)));
		
		// set the initial values
		int inMinutes = r.getInMinutes(EventDisplayHelper.getReminderTime(event, calendarDataManager));
		// Picks the largest unit that divides the minutes exactly. For example, 120 gives 2 hours
		// (unit 1), 2880 gives 2 days (unit 2), 10080 gives 7 days and then 1 week (unit 3), and
		// 90 stays 90 minutes (unit 0).
		int amount = inMinutes;
		int unit = 0;
		if (inMinutes % 60 == 0) {
			if (inMinutes % (24 * 60) == 0) {
				amount /= (24 * 60);
				unit = 2;
				if (amount % 7 == 0) {
					amount /= 7;
					unit = 3;
				}
			} else {
				unit = 1;
				amount /= 60;
			}
		}
		
		// Zero passes every divisibility test and would show as 0 weeks, so it is shown as 0
		// minutes instead.
		if (amount == 0){
			unit = 0;
		}
		
		this.amountBox.setValue(amount);
		this.getChildren().add(amountBox);
		
		//////////////////////////////////// Unit Selection
					
		this.unitBox = new ComboBox<>();
		this.unitBox.setItems(new ObservableListWrapper<>(Arrays.asList(Utils.Timerange.MINUTES, Utils.Timerange.HOURS, Utils.Timerange.DAYS, Utils.Timerange.WEEKS)));
		
		Callback<ListView<Utils.Timerange>, ListCell<Utils.Timerange>> cellFactory = Utils.timerangeCellFactory(resources);
		unitBox.setCellFactory(cellFactory);
		// The closed combo uses the same factory as the list so it also shows the localized unit.
		// Here the factory is called with null as its list view.
		unitBox.setButtonCell(cellFactory.call(null));
		// unit indexes this list: 0 is minutes, 1 hours, 2 days and 3 weeks.
		unitBox.setValue(unitBox.itemsProperty().get().get(unit));
		this.getChildren().add(unitBox);
		
		//////////////////////////////////// Method Selection
		
		this.methodBox = new ComboBox<>();
		this.methodBox.setItems(new ObservableListWrapper<>(Arrays.asList(BaseReminder.ReminderMethod.EMAIL, BaseReminder.ReminderMethod.SMS, BaseReminder.ReminderMethod.POPUP)));
		this.methodBox.setCellFactory(new ReminderMethodCellFactory(this, resources));
        this.methodBox.setConverter(new ReminderMethodConverter(this, resources));
        this.methodBox.setValue(r.getMethod());
		this.getChildren().add(methodBox);
		
		
		// The listeners are added only after the initial values are set, so building the row
		// reports no change.
		this.amountBox.valueProperty().addListener((obs, o, n) -> {
			notifyChanged(r);
		});
		this.unitBox.valueProperty().addListener((obs, o, n) -> {
			notifyChanged(r);
		});
		this.methodBox.valueProperty().addListener((obs, o, n) -> {
			notifyChanged(r);
		});
	}
	
	/**
	 * Syncs the reminder first, so the listener receives it already updated.
	 */
	private void notifyChanged(Reminder r) {
		updateReminder();
		if (this.changedListener != null) {
			this.changedListener.reminderChanged(r);
		}
	}
	
	public ReminderRow setDeletedListener(ReminderDeleteListener listener) {
		this.deletedListener = listener;
		return this;
	}
	
	public ReminderRow setChangedListener(ReminderChangeListener listener) {
		this.changedListener = listener;
		return this;
	}
	
	/**
	 * A deleted row removes its reminder and stops there. A reminder with primary key 0 is first
	 * added to the event. In both remaining cases the fields are then refreshed from the controls.
	 */
	public void saveChangesIntoEvent(com.prilelia.desktop.model.db.Event e, CalendarDataManager dm) {
		if (deleted) {
			e.removeReminder(reminder);
			return;
		}
		
		if (reminder.getPk() == 0) {
			e.addReminder(reminder, new ConvertTranslations(), dm);
		}
		
		updateReminder();
	}

	/**
	 * Days, hours and minutes are all cleared before exactly one of them is set. Switching from 2
	 * hours to 30 minutes therefore leaves hours 0. An empty amount box counts as 0.
	 */
	private void updateReminder() {
		// update in db class
		reminder.setDays(0);
		reminder.setHours(0);
		reminder.setMinutes(0);
		
		Integer value = amountBox.getValue();
		int amount = value == null ? 0 : value;
		switch (unitBox.getValue()) {
		case MINUTES: reminder.setMinutes(amount); break;
		case HOURS:	reminder.setHours(amount); break;
		case DAYS: reminder.setDays(amount); break;
		// Weeks are stored as days: 2 weeks becomes 14 days.
		case WEEKS:	reminder.setDays(amount * 7); break;
		}
		
		reminder.setMethod(methodBox.getValue());
	}
	
	
	/**
	 * Syncs from the controls first, so the returned reminder matches what the row shows.
	 */
	public Reminder getReminder() {
		updateReminder();
		return reminder;
	}
	
	public boolean isDeleted() {
		return deleted;
	}

}
