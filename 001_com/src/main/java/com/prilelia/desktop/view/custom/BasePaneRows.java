/*
 * Base for FXML panes whose rows go into vBoxEntries. FXML loading in the super constructor fills
 * that field before paneRows wraps it.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.scene.layout.VBox;

public abstract class BasePaneRows extends BasePane {
    public VBox vBoxEntries;
    public final OptionPanelBuilder paneRows;

    public BasePaneRows(ResourceBundle resourceBundle) {
        super(resourceBundle);
        paneRows = new OptionPanelBuilder(vBoxEntries);
    }
}
