/*
 * Holds the label and anchor pane of a progress view for other code to use; initialization does
 * nothing.
 */
package com.prilelia.desktop.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * Progress Controller.
 */
public class ProgressController implements Initializable {

    public Label labelProgress;

    public AnchorPane anchorPane;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

}
