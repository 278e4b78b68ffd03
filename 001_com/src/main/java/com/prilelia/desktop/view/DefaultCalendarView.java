/*
 * Base calendar pane that holds shared calendar state and stays in sync with a
 * CalendarDataManager. It registers a CalendarViewDataListener for data changes and a weakly
 * wrapped handler for network data-change events, and both lead to reloadData. Day navigation
 * moves a date property by one day through the manager and copies the result to the selected-day
 * property.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ValueListener;
import com.prilelia.desktop.foundation.WeakValueListener;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.custom.BasePane;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;

public abstract class DefaultCalendarView extends BasePane implements CalendarView {
	public ObjectProperty<Date> startDate;
	public CalendarDataManager calendarData;
	public CalendarActionsManager calendarActionsManager;
	private final CalendarDataListener dataListener = new CalendarViewDataListener(this);
	/**
	 * Kept in a field because the network service only receives a WeakValueListener around it;
	 * this strong reference keeps the handler alive for as long as the view exists.
	 */
	private final ValueListener<TaskFilter> dataChangedHandler = taskFilter -> this.reloadData(taskFilter);
	private ObjectProperty<Date> selectedDayProperty;

	public DefaultCalendarView(ResourceBundle resourceBundle,
                               CalendarDataManager calendarData) {
		super(resourceBundle);
		// Passing null leaves calendarData unset, so setCalendarData must be called before any
		// method that uses it.
		if (calendarData != null) {
			setCalendarData(calendarData);
		}
	}

	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		// The identity check stops the same manager from getting duplicate listeners when it is
		// set again.
		if (calendarData != this.calendarData) {
			this.calendarData = calendarData;
			calendarData.addListener(this.dataListener);
			addTaskDataChangedListener(calendarData);
		}
	}

	protected void addTaskDataChangedListener(CalendarDataManager calendarData) {
		calendarData.getNetworkService().dataChangeEvents.addListener(new WeakValueListener<>(this.dataChangedHandler));
	}

	@Override
	public void setStartDate(ObjectProperty<Date> startDate) {
		this.startDate = startDate;
	}
	
	@Override
	public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
		this.calendarActionsManager = calendarActionsManager;
	}

	@Override
	public void setSelectedDayProperty(final ObjectProperty<Date> selectedDay) {
		this.selectedDayProperty = selectedDay;
	}

	@Override
	public void prevNextDay(ObjectProperty<Date> curDay, Direction direction) {
        // NEXT adds one day and PREV subtracts one, using the manager's date arithmetic.
        curDay.setValue(calendarData.addDays(direction == Direction.NEXT ? 1 : -1, curDay.get()));
        if (selectedDayProperty != null) {
            selectedDayProperty.set(curDay.get());
        }
	}

    @Override
    public void modifyStartDateOfNewEvent(NewEventData syncparams) {

    }

    @Override
    public void leaveView() {
        // Removes only the data listener; the weakly wrapped network handler stays registered.
        calendarData.removeListener(dataListener);
    }

	@Override
	public List<Date> getVisibleDays() {
		// No visible days by default.
		return Collections.emptyList();
	}
}
