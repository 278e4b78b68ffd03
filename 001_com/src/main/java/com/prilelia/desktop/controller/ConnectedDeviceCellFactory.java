/*
 * Cell factory for a connected-device ListView. Each call builds a new ConnectedDeviceCell that
 * holds this factory. The list view passed in plays no part in the cell that is built.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.json.ConnectedDevice;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

class ConnectedDeviceCellFactory implements Callback<ListView<ConnectedDevice>, ListCell<ConnectedDevice>> {

    private ConnectedDevicesViewController controller;

    ConnectedDeviceCellFactory(ConnectedDevicesViewController controller) {
        this.controller = controller;
    }


    @Override
    public ListCell<ConnectedDevice> call(ListView<ConnectedDevice> connectedDeviceListView) {
        return new ConnectedDeviceCell(this);
    }
}
