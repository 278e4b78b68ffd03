/*
 * Dialog controller that shows a password field and, on save, closes its window and hands the
 * entered password to runOnSave.
 */
package com.prilelia.desktop.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;

public class SetupLocalSyncAccountController implements Initializable {
    @FXML
    private PasswordField tfPassword;
    
    @FXML
    private Button buttonCancel;
    @FXML
    private Button buttonSave;

    /**
     * Must be assigned before onSave runs, since it is called without a null check.
     */
    public SaveCallback runOnSave;
    
    public void setPassword(String password) {
        this.tfPassword.setText(password);
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void onCancel() {
        buttonCancel.getScene().getWindow().hide();
    }

    public void onSave() {
        // The window is hidden before the callback runs, so the callback's work happens after the
        // dialog is gone.
        buttonSave.getScene().getWindow().hide();
        runOnSave.onSave(this.tfPassword.getText());
    }
    
}
