/*
 * Base for agenda factories that fixes how tasks are shown and supplies plain defaults for day
 * headers, the current-time row and sunrise or sunset rows; subclasses provide day configuration
 * and event views.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

import javafx.scene.Node;

public abstract class DefaultAgendaViewFactory implements AgendaViewItemFactory {

    @Override
    public final Node createTaskView(GTasksTask task, LayoutContext layoutContext2, boolean wrap, int cutoff) {
        // The method is final, so every agenda variant renders tasks the same way; note and
        // due-date visibility come from agenda-specific task preferences, and the task's account
        // is looked up through the network service after casting to TaskItem.
        return new TaskListEntry(
                task,
                false,
                layoutContext2,
                null,
                PropertyUtils.getBooleanPropertyOrDefault("tasksshownotesagenda", true),
                true,
                false,
                wrap,
                cutoff,
                layoutContext2.database.getNetworkService().getAccountForTask((TaskItem) task),
                PropertyUtils.getBooleanPropertyOrDefault("tasksshowduedateagenda", true)
        );
    }

    @Override
    public DayHeader createDayHeader(Date date, CalendarDataManager dataManager) {
        // The default header is the full formatted date with no secondary line.
        return new DayHeader(dataManager.getDateFormat().format(date), null);
    }

    @Override
    public Node createCurrentTimeRow(CalendarDataManager calendarData) {
        return new CurrentTimeRow(calendarData);
    }

    @Override
    public Node createSunriseSunsetRow(CalendarDataManager calendarData, Date date, SunriseSunsetRow.Type type) {
        return new SunriseSunsetRow(calendarData, date, type);
    }
}
