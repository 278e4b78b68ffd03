/*
 * Builds a week row of the month printout whose days can show a given list of items instead of
 * what the calendar data holds. It replaces the sub view with an anonymous MonthViewSubView whose
 * two loading methods either use the normal loading, when no list was given, or filter the list
 * down to the day asked for.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.layout.Pane;

import org.jetbrains.annotations.NotNull;

/**
 * A week row of the month printout. If items are given, the days show these instead of the calendar data.
 */
public class PrintMonthViewSubViewWithOverlay extends MonthViewSubViewWithOverlay {

    /**
     * Null means the days load from the calendar data as usual.
     */
    private final List<CalendarItem> events;

    public PrintMonthViewSubViewWithOverlay(LayoutContext context, Pane parent, List<CalendarItem> events) {
        super(context, parent);
        this.events = events;
    }

    @NotNull
    @Override
    protected MonthViewSubView createSubView(LayoutContext context, Pane parent) {
        return new MonthViewSubView(context, parent) {
            @Override
            protected List<CalendarItem> loadTasks(Date date, boolean allCalendars, boolean filterOnlyDisplayed, boolean includeEventTasks) {
                // The list is checked on each load, not when the sub view is made.
                if (events == null) {
                    return super.loadTasks(date, allCalendars, filterOnlyDisplayed, includeEventTasks);
                }
                return itemsOfDay(date);
            }

            @Override
            protected List<SimpleEvent> loadSimpleEvents(Date date) {
                if (events == null) {
                    return super.loadSimpleEvents(date);
                }
                // Only SimpleEvent items are kept; other kinds of item reach the day only through
                // loadTasks.
                return itemsOfDay(date).stream().filter(i -> i instanceof SimpleEvent).map(i -> (SimpleEvent) i)
                        .collect(Collectors.toList());
            }

            private List<CalendarItem> itemsOfDay(Date day) {
                // An item belongs to a day when its date, taken in the calendar's time zone and
                // adjusted, equals that day; an item with no date is placed on today, so an
                // undated item shows only in today's box.
                return events.stream().filter(i -> {
                    Date date = i.getDate(calendarData.getTimeZone());
                    return (date != null && calendarData.adjustDate(date).equals(day)) || (date == null && calendarData.isToday(day));
                }).collect(Collectors.toList());
            }
        };
    }
}
