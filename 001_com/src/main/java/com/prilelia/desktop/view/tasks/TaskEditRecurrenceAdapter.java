/*
 * Lets a recurrence control read and write the recurrence held on a task edit view. The task's due
 * date serves as the end date, and the type of the owning account decides whether recurrence is
 * valid.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.view.edit.RecurrenceControl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Connects the due date and recurrence of the task edit view to the recurrence control.
 */
final class TaskEditRecurrenceAdapter implements RecurrenceControl {

    private TaskEditView view;

    TaskEditRecurrenceAdapter(TaskEditView view) {
        super();
        this.view = view;
    }

    @Override
    public ParsedRecurrence getRecurrence() {
        // Reads and writes share the view's parsedRecurrence field, so any change shows directly
        // on the view.
        return view.parsedRecurrence;
    }

    @Override
    public void setRecurrence(ParsedRecurrence recurrence) {
        view.parsedRecurrence = recurrence;
    }

    @Override
    public void save() {
    }

    @Override
    public void reset() {
    }

    /**
     * Looks up the task's list, then that list's account by key, and compares the account type.
     */
    @Override
    public boolean isValid() {
        // Recurrence is not available for macOS task accounts
        return view.getCalendarData().getNetworkService().getAccountByPk(view.getCalendarData().getNetworkService().getTasksList(view.task.getFkTasksList()).getFkAccount()).getAccountType() != TasksAccount.TasksAccountType.MACOS;
    }

    @Override
    public Date getUntilDate() {
        return view.task.getDueDateAsDate(view.getCalendarData().getTimeZone());
    }

    @Override
    public boolean isUnlimited() {
        return false;
    }

    @Override
    public void refresh() {
        // Resets the due date picker to midnight today and sets the task's due date from the
        // current instant.
        view.dueDatePicker.setDateTimeValue(LocalDateTime.from(LocalDate.now().atTime(0, 0)));
        view.task.setDueDateFromDate(new Date(), false);
    }

}
