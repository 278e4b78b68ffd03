/*
 * List cell that shows a connected device's name, followed in parentheses by its creation date in
 * the default date-time format.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.json.ConnectedDevice;

import java.text.DateFormat;

import javafx.scene.control.ListCell;

class ConnectedDeviceCell extends ListCell<ConnectedDevice> {

    private ConnectedDeviceCellFactory cellFactory;

    ConnectedDeviceCell(ConnectedDeviceCellFactory cellFactory) {
        this.cellFactory = cellFactory;
    }


    @Override
    protected void updateItem(ConnectedDevice connectedDevice, boolean empty) {
        super.updateItem(connectedDevice, empty);

        // Cells are reused, so an empty cell must clear any text left from a previous item.
        if (empty) {
            setText("");
        } else {
            setText(connectedDevice.getName() + " (" + DateFormat.getDateTimeInstance().format(connectedDevice.getCreationDate()) + ")");
        }
    }

}
