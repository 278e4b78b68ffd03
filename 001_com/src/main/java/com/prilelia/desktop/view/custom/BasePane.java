/*
 * AnchorPane base that loads its FXML in the constructor, with itself as controller and the given
 * bundle. It anchors the loaded root at zero on all four sides so that it fills the pane. On an
 * IOException the error is logged and no content is added.
 */
package com.prilelia.desktop.view.custom;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public abstract class BasePane extends AnchorPane {

    public BasePane(ResourceBundle resourceBundle) {
        super();
        loadFXML(resourceBundle);
    }

    protected void loadFXML(ResourceBundle resourceBundle) {
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        // This runs inside the constructor, so getXMLFilename cannot use subclass fields yet.
        loader.setLocation(this.getClass().getResource(getXMLFilename()));
        loader.setResources(resourceBundle);
        try {
            Node content = loader.load();
            AnchorPane.setLeftAnchor(content, 0.0);
            AnchorPane.setTopAnchor(content, 0.0);
            AnchorPane.setRightAnchor(content, 0.0);
            AnchorPane.setBottomAnchor(content, 0.0);

            getChildren().add(content);
        } catch (IOException ex) {
            Logger.getLogger(BasePane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    abstract protected String getXMLFilename();
}
