/*
 * Dialog for renaming a task list and changing its color. The constructor copies the list's name
 * and color into the form. On save it writes the values back, marks the list modified and passes
 * it to the data store's network service before closing. Cancel closes without touching the list.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.custom.BaseControl;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;

public class TaskListEditController extends BaseControl {

    private GTasksList taskList;
    private CalendarDataManager store;

    public Button buttonSave;
    public Button buttonCancel;
    public TextField textFieldName;
    public ColorPicker colorPickerListColor;

    /**
     * textFieldName and colorPickerListColor are used right after super, so they must already be
     * set by the time the base constructor returns.
     */
    public TaskListEditController(GTasksList taskList, CalendarDataManager store, ResourceBundle resourceBundle) {
        super(resourceBundle);
        this.taskList = taskList;
        this.store = store;

        textFieldName.setText(taskList.getName());
        // The list's int color is turned into a JavaFX Color for the picker, and onSave converts
        // it back with colorToInt.
        colorPickerListColor.setValue(DialogUtils.toColor(taskList.getColor()));
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/tasklistedit.fxml";
    }

    public void onSave(ActionEvent actionEvent) {
        taskList.setName(textFieldName.getText());
        taskList.setColor(DialogUtils.colorToInt(colorPickerListColor.getValue()));
        // The list is marked modified before saveTaskList, so the flag is already set when the
        // network service gets it.
        taskList.setModified(true);
        store.getNetworkService().saveTaskList(taskList);

        buttonSave.getScene().getWindow().hide();
    }

    public void onCancel(ActionEvent actionEvent) {
        // Both handlers hide the window through buttonSave, which sits in the same window as
        // buttonCancel.
        buttonSave.getScene().getWindow().hide();
    }
}
