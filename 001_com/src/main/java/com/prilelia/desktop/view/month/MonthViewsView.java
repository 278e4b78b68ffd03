package com.prilelia.desktop.view.month;

import com.prilelia.desktop.view.PagingViewsView;
import com.prilelia.desktop.view.ReorderLayout;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;

/**
 * The month view scrolling vertically week by week: a column of week rows, of which the given number fill the height.
 */
public class MonthViewsView extends PagingViewsView<MonthViewSubViewWithOverlay> {

	private final LayoutContext viewContext;

	/**
	 * The day the user selected in one of the rows.
	 */
	public ObjectProperty<Date> selectedDay = new SimpleObjectProperty<>();

	private Runnable scrollPosChangedListener;

	/**
	 * @param rowCount number of week rows filling the height
	 * @param additionalRows number of rows kept above and below the visible ones
	 * @param startDate the date shown
	 * @param viewContext the context of the view
	 */
	public MonthViewsView(int rowCount, int additionalRows, ObjectProperty<Date> startDate, LayoutContext viewContext) {
		super(viewContext.database, rowCount, additionalRows, viewContext.bundle);
		this.viewContext = viewContext;
		populateViews(rowCount, additionalRows);
		for (MonthViewSubViewWithOverlay view : views) {
			view.setCalendarData(viewContext.database);
			view.setCalendarActionsManager(viewContext.actions);
			view.setSelectedDayProperty(selectedDay);
		}
		setStartDate(startDate);

		vvalueProperty().addListener((observable, oldValue, newValue) -> {
			if (scrollPosChangedListener != null) {
				scrollPosChangedListener.run();
			}
		});
	}

	/**
	 * @param listener called whenever the rows were scrolled
	 */
	public void setScrollPosChangedListener(Runnable listener) {
		this.scrollPosChangedListener = listener;
	}

	/**
	 * @return the first day of the topmost row that can be seen, or null if none is shown yet
	 */
	public Date getDateAtTop() {
		MonthViewSubViewWithOverlay top = null;
		for (MonthViewSubViewWithOverlay view : getPartiallyVisibleViews()) {
			if (top == null || view.getLayoutY() < top.getLayoutY()) {
				top = view;
			}
		}
		return top != null ? top.getStartDate() : null;
	}

	@Override
	protected Date alignStartDate(Date date) {
		return calendarData.getWeekStart(date);
	}

	@Override
	protected ReorderLayout createHBox(int rowCount) {
		return new ReorderLayout((int) (getHeight() / rowCount), Orientation.VERTICAL, additionalViewsPerSide) {
			@Override
			protected void itemHasBeenMovedToPosition(Node node, int position) {
				((MonthViewSubViewWithOverlay) node).setStartDate(new SimpleObjectProperty<>(getStartDateForRow(startDate.get(), position)));
			}

			@Override
			public void shiftRight(Node node) {
				// The rows move one week down.
				startDate.set(calendarData.addDays(moveByDays(), startDate.get()));
				super.shiftRight(node);
			}

			@Override
			public void shiftLeft(Node node) {
				// The rows move one week up.
				startDate.set(calendarData.addDays(-moveByDays(), startDate.get()));
				super.shiftLeft(node);
			}
		};
	}

	@Override
	protected MonthViewSubViewWithOverlay[] createViewsArray(int count) {
		return new MonthViewSubViewWithOverlay[count];
	}

	@Override
	protected MonthViewSubViewWithOverlay createView(int row) {
		return new MonthViewSubViewWithOverlay(viewContext, hBox);
	}

	@Override
	protected Orientation getOrientation() {
		return Orientation.VERTICAL;
	}

	@Override
	public int moveByDays() {
		return 7;
	}

	@Override
	public void setSelectedDayProperty(ObjectProperty<Date> selectedDay) {
		this.selectedDay = selectedDay;
		for (MonthViewSubViewWithOverlay view : views) {
			view.setSelectedDayProperty(selectedDay);
		}
	}
}
