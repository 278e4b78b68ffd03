/*
 * Answers the drag-state queries from settings: isDragging returns tasksdisplayday (default true),
 * isResizing returns tasksdaywithoutduedate (default false).
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.persistency.PropertyUtils;

final class DayViewTasksSettings implements DragStateQuery {
    private DayView view;

    DayViewTasksSettings(DayView view) {
        this.view = view;
    }

    @Override
    public final boolean isDragging() {
        return PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayday", true);
    }

    @Override
    public final boolean isResizing() {
        return PropertyUtils.getBooleanPropertyOrDefault("tasksdaywithoutduedate", false);
    }
}
