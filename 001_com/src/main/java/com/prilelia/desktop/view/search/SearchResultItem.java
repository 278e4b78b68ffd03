package com.prilelia.desktop.view.search;

import com.prilelia.desktop.model.CalendarItem;

/**
 * Entry of the search result list
 */
final class SearchResultItem
{
    /**
     * Calendar item
     */
    CalendarItem event;

    /**
     * Constructor
     *
     * @param e calendar item
     */
    public SearchResultItem(CalendarItem e)
    {
        // May hold any CalendarItem, but cells draw a view only for SimpleEvent and GTasksTask.
        this.event = e;
    }
}
