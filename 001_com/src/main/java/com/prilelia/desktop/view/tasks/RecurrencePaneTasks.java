/*
 * Adds a choice between the completion date and the due date to the base recurrence pane, and
 * records that choice in the ParsedRecurrence it builds. addAdditionalCheckboxes creates the two
 * radio buttons. The constructor then sets their initial selection. createParseRecurrence reads
 * the completion-date button to fill the by-completion-date flag. The buttons show only while the
 * recurring checkbox is ticked.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.edit.RecurrenceControl;
import com.prilelia.desktop.view.edit.RecurrencePane;

import java.util.ResourceBundle;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

public class RecurrencePaneTasks extends RecurrencePane {

    /**
     * Declared without an initializer. An initializer would run after the superclass constructor
     * and overwrite anything assigned during it.
     */
    private RadioButton completionDateButton, dueDateButton;

    public RecurrencePaneTasks(String title, ResourceBundle bundle, CalendarDataManager calendarData, boolean recurring, boolean byCompletionDate, RecurrenceControl recurrenceControl) {
        super(title, bundle, calendarData, recurring, recurrenceControl);
        // Both buttons must already exist at this point, and addAdditionalCheckboxes is the only
        // place in this class that creates them.
        completionDateButton.setSelected(!byCompletionDate);
        dueDateButton.setSelected(byCompletionDate);
    }

    @Override
    public final void addAdditionalCheckboxes(OptionPanelBuilder optionPanel, ResourceBundle bundle, RecurrenceControl recurrenceControl) {
        super.addAdditionalCheckboxes(optionPanel, bundle, recurrenceControl);
        completionDateButton = new RadioButton(bundle.getString("task_by_completiondate"));
        dueDateButton = new RadioButton(bundle.getString("task_by_duedate"));
        // When the control is not valid, the buttons are created but never grouped or added to the
        // panel, so createParseRecurrence can still read them.
        if (recurrenceControl.isValid()) {
            ToggleGroup duedateGroup = new ToggleGroup();
            completionDateButton.setToggleGroup(duedateGroup);
            // Binding both visible and managed to the recurring checkbox hides the buttons and
            // also frees their layout space when recurrence is off.
            completionDateButton.visibleProperty().bind(checkBoxRecurring.selectedProperty());
            completionDateButton.managedProperty().bind(checkBoxRecurring.selectedProperty());
            optionPanel.addRegionWithTopMargin(completionDateButton, 16);
            dueDateButton.setToggleGroup(duedateGroup);
            dueDateButton.visibleProperty().bind(checkBoxRecurring.selectedProperty());
            dueDateButton.managedProperty().bind(checkBoxRecurring.selectedProperty());
            optionPanel.addRegionWithTopMargin(dueDateButton, 16);
        }
    }

    @Override
    public ParsedRecurrence createParseRecurrence() {
        ParsedRecurrence ret = super.createParseRecurrence();
        // The stored flag is the completion-date button's selection alone.
        ret.set_byCompletionDate(completionDateButton.isSelected());
        return ret;
    }
}
