/*
 * Keeps a strip of single-day agenda sub-views in step with scrolling by reusing nodes as they are
 * shifted from one end to the other. When the agendaemptyday setting is on, which is the default,
 * each shift moves the view's start date by one day, and positions map to dates as offsets from
 * it. When it is off, a recycled day takes the date that buildDayData returns next to the
 * neighbouring end day, and month headers are forced where that step crosses a month.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.ReorderIndividualSizesLayout;

import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

final class AgendaDayLayout extends ReorderIndividualSizesLayout {
    private AgendaViewsView view;

    AgendaDayLayout(AgendaViewsView view, int itemCount, Orientation orientation, int initialPosition, ScrollPane scrollPane) {
        super(itemCount, orientation, initialPosition, scrollPane);
        this.view = view;
    }

    @Override
    public final void viewedRange(double start, double end) {
        super.viewedRange(start, end);
        // Runs after the base handling so the view hears of every change to the visible range.
        this.view.getCenteredView(start, end);
    }

    @Override
    public final void shiftRight(Node node) {
        boolean showEmptyDays = PropertyUtils.getBooleanPropertyOrDefault("agendaemptyday", true);
        if (showEmptyDays) {
            this.view.startDate.setValue(this.view.calendarData.addDays(1, (Date) this.view.startDate.get()));
        } else {
            AgendaViewsSubViewSingleDay day = (AgendaViewsSubViewSingleDay)node;
            // This is read before the super call, so it is the last day shown before the shift,
            // and the reused node takes the date after it.
            AgendaViewsSubViewSingleDay lastDay = (AgendaViewsSubViewSingleDay)this.orderedChildren.get(this.orderedChildren.size() - 1);
            Date nextDate = this.view.buildDayData(this.view.calendarData.addDays(1, lastDay.getStartDate()), 1).date;
            // The header is forced when the new day falls in another month than its predecessor;
            // for example, 28 March followed by 2 April gives true.
            day.setForceDisplayOfMonthHeader(!this.view.calendarData.isSameMonth(lastDay.getStartDate(), nextDate));
            day.setStartDate(new SimpleObjectProperty(nextDate));
        }

        super.shiftRight(node);
    }

    @Override
    public final void shiftLeft(Node node) {
        boolean showEmptyDays = PropertyUtils.getBooleanPropertyOrDefault("agendaemptyday", true);
        if (showEmptyDays) {
            this.view.startDate.setValue(this.view.calendarData.addDays(-1, (Date) this.view.startDate.get()));
        } else {
            AgendaViewsSubViewSingleDay day = (AgendaViewsSubViewSingleDay)node;
            AgendaViewsSubViewSingleDay firstDay = (AgendaViewsSubViewSingleDay)this.orderedChildren.get(0);
            Date previousDate = this.view.buildDayData(this.view.calendarData.addDays(-1, firstDay.getStartDate()), -1).date;
            boolean forceMonthHeader = !this.view.calendarData.isSameMonth(firstDay.getStartDate(), previousDate);
            // The old first day is now preceded by the new one, so its flag is recomputed against
            // previousDate, and it is reloaded only when the flag changed.
            boolean headerChanged = forceMonthHeader != firstDay.isForceDisplayOfMonthHeader();
            firstDay.setForceDisplayOfMonthHeader(forceMonthHeader);
            if (headerChanged) {
                firstDay.reloadData();
            }

            // The new first day has no earlier neighbour, so its header is not forced.
            day.setForceDisplayOfMonthHeader(false);
            day.setStartDate(new SimpleObjectProperty(previousDate));
        }

        super.shiftLeft(node);
    }

    @Override
    public final void itemHasBeenMovedToPosition(Node node, int position) {
        boolean showEmptyDays = PropertyUtils.getBooleanPropertyOrDefault("agendaemptyday", true);
        if (showEmptyDays) {
            AgendaViewsSubViewSingleDay day = (AgendaViewsSubViewSingleDay)node;
            // The offset is taken from additionalViewsPerSide: with 3 views per side, position 3
            // shows startDate and position 0 shows three days earlier.
            day.setStartDate(new SimpleObjectProperty(this.view.calendarData.addDays(position - this.view.additionalViewsPerSide, (Date) this.view.startDate.get())));
        }

    }
}
