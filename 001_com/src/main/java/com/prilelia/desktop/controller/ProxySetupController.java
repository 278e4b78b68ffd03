/*
 * Edits the proxy settings kept through PropertyUtils. initialize makes the five text fields
 * editable only while the use-proxy box is checked and fills them from stored properties. onSave,
 * when the proxy is enabled, first opens a TCP connection to the host and port and stops with an
 * error dialog if that fails. Otherwise it writes every field back, asks ProxySettings to apply
 * them and closes the window.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.network.ProxySettings;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * Controller for the Proxy Settings.
 */
public class ProxySetupController implements Initializable {

    public TextField tfHost;

    public TextField tfPort;

    public TextField tfUsername;

    public PasswordField tfPassword;

    public CheckBox checkUseProxy;

    public TextField tfDomain;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Unchecking the box locks the fields but keeps their text, which onSave still stores.
        tfHost.editableProperty().bind(checkUseProxy.selectedProperty());
        tfPort.editableProperty().bind(checkUseProxy.selectedProperty());
        tfUsername.editableProperty().bind(checkUseProxy.selectedProperty());
        tfPassword.editableProperty().bind(checkUseProxy.selectedProperty());
        tfDomain.editableProperty().bind(checkUseProxy.selectedProperty());

        checkUseProxy.setSelected(PropertyUtils.getBooleanPropertyOrDefault("useproxy", false));
        tfHost.setText(PropertyUtils.getProperty("proxyhost"));
        tfPort.setText(PropertyUtils.getProperty("proxyport"));
        tfUsername.setText(PropertyUtils.getProperty("proxyuser"));
        tfPassword.setText(PropertyUtils.getProperty("proxypassword"));
        tfDomain.setText(PropertyUtils.getProperty("proxydomain"));
    }

    /**
     * "Cancel" was clicked, close the dialog.
     * @param event the event
     */
    public void onCancel(ActionEvent event) {
        closeWindow();
    }

    private void closeWindow() {
        // Just close the window.
        tfHost.getScene().getWindow().hide();
    }

    /**
     * Saves the proxy settings after checking that the host can be reached.
     * @param event the event
     */
    public void onSave(ActionEvent event) {
        String host = tfHost.getText().trim();
        if (checkUseProxy.isSelected()) {
            // A non-numeric or empty port throws NumberFormatException here, which this method
            // does not catch.
            int port = Integer.parseInt(tfPort.getText());

            // Try-with-resources closes the socket at once; reaching the host is the only test.
            try (Socket socket = new Socket(host, port)) {
                // Connection check only.
            } catch (IOException e) {
                e.printStackTrace();
                DialogUtils.showError("Cannot connect to \"" + host + "\" on port " + port + ".");
                // Returning here keeps the dialog open and leaves the stored settings unchanged.
                return;
            }
        }

        // With the box unchecked no connection is tried, but all fields are still stored; only the
        // host is trimmed.
        PropertyUtils.setBooleanValue("useproxy", checkUseProxy.isSelected());
        PropertyUtils.setProperty("proxyhost", host);
        PropertyUtils.setProperty("proxyport", tfPort.getText());
        PropertyUtils.setProperty("proxyuser", tfUsername.getText());
        PropertyUtils.setProperty("proxypassword", tfPassword.getText());
        PropertyUtils.setProperty("proxydomain", tfDomain.getText());

        // Runs only after all six properties are written.
        ProxySettings.INSTANCE.configureProxy();

        closeWindow();
    }
}
