/*
 * Initializable controller for the local sync settings; initialize has an empty body, so loading
 * does nothing here.
 */
package com.prilelia.desktop.controller.settings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class SettingsLocalSyncController implements Initializable {


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }
}
