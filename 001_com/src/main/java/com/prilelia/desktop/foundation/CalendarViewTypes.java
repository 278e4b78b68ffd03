/*
 * Lists the views the user can switch between and maps each to the ViewType used by
 * showDateInView; TASKS and EMAILS have none, so getViewType returns null for them.
 */
package com.prilelia.desktop.foundation;

public enum CalendarViewTypes {
    DAY(CalendarActionsManager.ViewType.DAY),
    XDAYS(CalendarActionsManager.ViewType.WEEK),
    WEEK(CalendarActionsManager.ViewType.WEEKBOXES),
    MONTH(CalendarActionsManager.ViewType.MONTH),
    AGENDA(CalendarActionsManager.ViewType.AGENDA),
    YEAR(CalendarActionsManager.ViewType.YEAR),
    TASKS(null),
    EMAILS(null);

    private CalendarActionsManager.ViewType viewType;

    CalendarViewTypes(CalendarActionsManager.ViewType viewType) {
        this.viewType = viewType;
    }

    public final CalendarActionsManager.ViewType getViewType() {
        return viewType;
    }
}
