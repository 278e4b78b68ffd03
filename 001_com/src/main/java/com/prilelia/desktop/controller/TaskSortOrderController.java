/*
 * Builds a pane where the user picks how tasks are shown and sorted. A checkbox is bound both ways
 * to the "separate by task lists" property, so it shows and writes that value. Each sort option is
 * a radio button in one shared ToggleGroup, so only one is selected at a time. It starts selected
 * when the sort order property already holds its view type, and it writes that view type back to
 * the property when its selection changes. A close button hides the window.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;

import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

public class TaskSortOrderController extends
        BasePaneRowsVBox {

    public TaskSortOrderController(ResourceBundle resourceBundle, final Property<Boolean> separateProperty, final ObjectProperty<TaskUtils.ViewType> sortOrderProperty) {
        super(resourceBundle);
        vBoxEntries.setPadding(new Insets(10));

        CheckBox checkBoxSeparate = new CheckBox(resourceBundle.getString("separatebytasklists"));
        // The bidirectional binding takes the property's current value when it is set up, so the
        // checkbox starts in the stored state.
        checkBoxSeparate.selectedProperty().bindBidirectional(separateProperty);
        paneRows.addNodeAt(checkBoxSeparate, null, 0);

        paneRows.addSpacer(10);
        // One group is shared by all options, which keeps the twelve choices mutually exclusive.
        ToggleGroup group = new ToggleGroup();

        addSortOption(sortOrderProperty, resourceBundle.getString("taskSortOptions0"), TaskUtils.ViewType.VIEW, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("taskSortOptions1"), TaskUtils.ViewType.EDIT_REORDER, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("taskSortOptions2"), TaskUtils.ViewType.SORT_DUEDATE, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("taskSortOptions3"), TaskUtils.ViewType.SORT_DUEDATE_REVERSE, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("taskSortOptions4"), TaskUtils.ViewType.SORT_ALPHABETICALLY, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("taskSortOptions5"), TaskUtils.ViewType.SORT_PRIORITY, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("sortbypending"), TaskUtils.ViewType.SORT_COMPLETED, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("sortbypendingdue"), TaskUtils.ViewType.SORT_COMPLETED_DUE, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("sortbypendingduereverse"), TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("sortbypendingduepriority"), TaskUtils.ViewType.SORT_COMPLETED_DUE_PRIORITY, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("sortbypendingduereversepriority"), TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY, group);
        addSortOption(sortOrderProperty, resourceBundle.getString("sortbypendingduereminder"), TaskUtils.ViewType.SORT_DUEDATE_REMINDER, group);

        Button buttonClose = new Button(resourceBundle.getString("close"));
        // Closing only hides the window, and both bound properties already hold any changes, so
        // nothing is saved here.
        buttonClose.setOnAction(event -> vBoxEntries.getScene().getWindow().hide());
        paneRows.addRegionWithTopMargin(buttonClose, 15);
    }

    private void addSortOption(final ObjectProperty<TaskUtils.ViewType> sortOrderProperty, final String title, final TaskUtils.ViewType view, ToggleGroup group) {
        RadioButton button = new RadioButton(title);
        button.setToggleGroup(group);
        // Enum constants are compared by identity. If the property holds null or a view not
        // offered here, no option starts selected.
        button.setSelected(sortOrderProperty.get() == view);
        // The listener ignores newValue, so it writes this option's view whenever the button's
        // selection changes, deselection included.
        button.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> sortOrderProperty.set(view));
        paneRows.addNodeAt(button, null, 0);
    }
}
