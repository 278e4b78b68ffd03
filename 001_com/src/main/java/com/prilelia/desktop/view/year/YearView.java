/*
 * Shows a year as a grid of months in an anchored pane tied to an FXML file, and pages forward or
 * back by twelve months.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.CalendarView;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.scene.layout.AnchorPane;

public class YearView extends DefaultCalendarView {

	public AnchorPane anchorPane;

	private final YearViewsView subView;

	public YearView(LayoutContext context, ObjectProperty<Date> startDateProperty) {
		super(context.bundle, context.database);

		// anchorPane must already be set when the superclass constructor returns, because it is
		// used a few lines below.
		calendarData = context.database;
		calendarActionsManager = context.actions;
		
		// Fixed counts passed to YearViewsView: 5 months and 2 rows.
		final int monthCount = 5;
		final int rowCount = 2;

		subView = new YearViewsView(context, monthCount, rowCount, startDateProperty);
		anchorPane.getChildren().add(subView);

		// Setting all four anchors to zero stretches the sub view to fill the pane.
		AnchorPane.setLeftAnchor(subView, 0.0);
		AnchorPane.setTopAnchor(subView, 0.0);
		AnchorPane.setRightAnchor(subView, 0.0);
		AnchorPane.setBottomAnchor(subView, 0.0);
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/anchorpane.fxml";
	}

	@Override
	public void reloadData(TaskFilter... filters) {
		subView.reloadData();
	}

	@Override
	public void prevNextDay(ObjectProperty<Date> startDateProperty,
			CalendarView.Direction direction) {
		// Previous and next move the start by exactly twelve months, e.g. March of one year to
		// March of the next.
		startDateProperty.setValue(calendarData.addMonths(
				(direction == CalendarView.Direction.NEXT ? 12 : -12),
				startDateProperty.get()));
	}



	@Override
	public final void addTaskDataChangedListener(
			CalendarDataManager calendarDataManager) {
	}

}
