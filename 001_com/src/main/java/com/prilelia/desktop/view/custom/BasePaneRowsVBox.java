/*
 * Row pane built from the shared vbox.fxml, loaded from the classpath root. After the FXML loads,
 * the row container gets 5 pixels of padding and spacing.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;

public class BasePaneRowsVBox extends BasePaneRows {
    private int padding = 5;
    public ScrollPane vboxScrollpane;

    public BasePaneRowsVBox(ResourceBundle resourceBundle) {
        super(resourceBundle);
        paneRows.container.setPadding(new Insets(padding));
        paneRows.container.setSpacing(padding);
    }

    @Override
    protected String getXMLFilename() {
        return "/com/prilelia/desktop/controller/vbox.fxml";
    }
}
