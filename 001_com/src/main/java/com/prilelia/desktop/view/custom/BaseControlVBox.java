/*
 * VBox counterpart of BaseControl: the constructor loads the FXML named by getXMLFilename, with
 * this object as controller, and sets the bundle only when it is non-null. It then adds the loaded
 * root as a child. An IOException is logged and the box stays without that content.
 */
package com.prilelia.desktop.view.custom;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public abstract class BaseControlVBox extends VBox {

    public BaseControlVBox() {
        super();
        loadFXML(null);
    }

    public BaseControlVBox(ResourceBundle resourceBundle) {
        super();
        loadFXML(resourceBundle);
    }

    private void loadFXML(ResourceBundle resourceBundle) {
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        if (resourceBundle != null) {
            loader.setResources(resourceBundle);
        }
        loader.setLocation(getXMLUrl());
        try {
            Node content = loader.load();
            getChildren().add(content);
        } catch (IOException ex) {
            Logger.getLogger(BaseControlVBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    abstract protected String getXMLFilename();

    private URL getXMLUrl() {
        // getClass() is the concrete subclass, so a name without a leading slash resolves against
        // that subclass's package.
        return this.getClass().getResource(getXMLFilename());
    }
}
