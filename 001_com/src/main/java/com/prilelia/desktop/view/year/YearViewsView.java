package com.prilelia.desktop.view.year;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.PagingViewsView;
import com.prilelia.desktop.view.ReorderLayout;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.layout.Region;

/**
 * Vertically paging view in which each row covers one quarter, three months apart.
 */
public class YearViewsView extends PagingViewsView {

    /**
     * This change listener will adjust this view if the date has been changed.
     */
    private final ChangeListener<Date> dateChangeListener;

    /**
     * Object holding all role/object associations.
     */
    private final LayoutContext modularConfig;

    /**
     * Number of rows to offset at the beginning.
     */
    private int rowOffset;

    /**
     * Base date from which the sub-views' start dates are computed.
     */
    ObjectProperty<Date> startDateProperty;

    /**
     * Manager for calendar actions.
     */
    private CalendarActionsManager actionsManager;

    /**
     * Constructor.
     *
     * @param modularConfig The app config including all objects.
     * @param paneCount     Number of panes.
     * @param rowOffset     Number of adjacent views.
     * @param startDateProperty    The property for the starting date.
     */
    public YearViewsView(LayoutContext modularConfig, int paneCount, int rowOffset, final ObjectProperty<Date> startDateProperty) {
        super(modularConfig.database, paneCount, rowOffset, modularConfig.bundle);
        this.modularConfig = modularConfig;
        populateViews(paneCount, rowOffset);
        this.rowOffset = rowOffset;
        this.startDateProperty = startDateProperty;
        this.calendarData = modularConfig.database;
        this.actionsManager = modularConfig.actions;
        setPannable(true);

        /*
         * Assign sub-views.
         */
        final Calendar dateStart = YearViewsView.alignToQuarter(calendarData, startDateProperty.get());
        dateStart.add(Calendar.MONTH, -rowOffset * 3);
        // From here on, the field holds a new property, while the listener below attaches to the
        // parameter passed in.
        this.startDateProperty = new SimpleObjectProperty<Date>(dateStart.getTime());
        DateUtils.clearTimeOfDay(dateStart);
        for (Region region : views) {
            YearViewSubView subView = (YearViewSubView) region;
            subView.setCalendarActionsManager(actionsManager);
            subView.setStartDate(new SimpleObjectProperty<>(dateStart.getTime()));
            dateStart.add(Calendar.MONTH, 3);
        }

        /*
         * Sets up the change listener.
         */
        dateChangeListener = (obs, oldDate, newDate) -> {
            Calendar c = alignToQuarter(calendarData, newDate);
            Date startDate = c.getTime();

            // c is advanced only after startDate was taken, so setSimpleStartDate receives the
            // aligned quarter start.
            c.add(Calendar.MONTH, rowOffset * 3);
            this.startDateProperty.set(c.getTime());

            setSimpleStartDate(startDate);

            recenterAfterDateWasSet(null);
        };

        /*
         * Add the listener.
         */
        startDateProperty.addListener(new WeakChangeListener<Date>(dateChangeListener));
    }

    /**
     * Aligns the date to the start of its quarter.
     *
     * @param m        The calendar data manager.
     * @param dateStart Current date.
     * @return Aligned date.
     */
    private static Calendar alignToQuarter(CalendarDataManager m, Date dateStart) {
        Calendar c = m.getCalendar();
        c.setTime(dateStart);
        c.set(Calendar.DATE, 1);
        // The month is rounded down to a multiple of 3. For example, May (4) becomes April (3), on
        // the 1st at midnight.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) - c.get(Calendar.MONTH) % 3);
        DateUtils.clearTimeOfDay(c);
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReorderLayout createHBox(int paneCount) {
        // The pane size is the current height split evenly, which is 0 before the first layout.
        return new YearViewsLayout(this, (int) (getHeight() / paneCount), Orientation.VERTICAL, rowOffset, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Orientation getOrientation() {
        return Orientation.VERTICAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Date getStartDateForRow(Date centerDate, int row) {
        // Row rowOffset is the centre. For example, with rowOffset 2, row 0 starts 6 months before
        // centerDate.
        return calendarData.addMonths((row - rowOffset) * 3, centerDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int moveByDays() {
        return 7;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double getMinSize(double availableSize, double referenceSize, boolean vertical) {
        return 200;
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty selectedDateProperty) {
        // Ignore.
    }

    @Override
    public Region createView(int row) {
        return new YearViewSubView(modularConfig);
    }

    @Override
    public Region[] createViewsArray(int paneCount) {
        return new YearViewSubView[paneCount];
    }

}
