/*
 * FXML controller that exposes sender, title and date labels for a single email; its initialize
 * does nothing.
 */
package com.prilelia.desktop.view.mails;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class EmailViewSingleEmail implements Initializable {
    public Label labelSender;
    public Label labelTitle;
    public Label labelDate;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
