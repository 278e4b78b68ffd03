package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.view.DateTimeHBox;
import com.prilelia.desktop.view.RemoveableRow;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Listens on date changes and moves the reminder rows that were on the old date to the new date
 */
final class RowDateSyncListener implements ChangeListener<LocalDateTime> {

    /**
     * The edit view that contains the reminder rows
     */
    private TaskEditView editView;

    /**
     * Create a new listener
     */
    RowDateSyncListener(TaskEditView taskEditView) {
        editView = taskEditView;
    }

    @Override
    public final void changed(ObservableValue<? extends LocalDateTime> observable, LocalDateTime oldDateTime, LocalDateTime newDateTime) {
        // The first value has no previous date, so there are no rows to move yet.
        if (oldDateTime == null) {
            return;
        }

        // Iterate over each row and find the date
        for (Node node : new ArrayList<>(editView.reminderBox.getChildren())) {
            // Every child must be a RemoveableRow whose content is a DateTimeHBox; any other node
            // makes these casts throw.
            RemoveableRow row = (RemoveableRow) node;
            if (!row.isDeleted()) {
                DateTimeHBox dateTimeHBox = (DateTimeHBox) row.getContent();
                // Only rows on the old date move, and their time of day is kept. For example,
                // 09:30 on the old date becomes 09:30 on the new date.
                if (dateTimeHBox.getDateTimePicker().getDateTimeValue().toLocalDate().equals(oldDateTime.toLocalDate())) {
                    LocalTime time = dateTimeHBox.getDateTimePicker().getDateTimeValue().toLocalTime();
                    dateTimeHBox.getDateTimePicker().setDateTimeValue(LocalDateTime.of(newDateTime.toLocalDate(), time));
                }
            }
        }

    }
}
