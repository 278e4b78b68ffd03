/*
 * Pairs a text field with an icon button that opens the history window for the given category.
 * Picking an entry there replaces the field's text. box is the combined node to place in a layout.
 */
package com.prilelia.desktop.view.edit;

import java.util.ResourceBundle;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.EventDisplayHelper;

public final class HistoryButton {

    final HBox box;

    public HistoryButton(TextField field, int category, ResourceBundle bundle) {
        Button button = new Button();

        button.setGraphic(EventDisplayHelper.createIcon("history.png", null));
        button.setOnAction(new HistoryButtonHandler(this, bundle, category, field));
        this.box = DialogUtils.wrapWithButton(field, button);
    }

}
