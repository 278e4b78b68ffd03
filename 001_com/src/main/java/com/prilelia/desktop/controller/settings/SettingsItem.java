/*
 * One entry in a settings list: a title, which toString returns, plus either an action to run or a
 * JavaFX node. Each constructor sets only one of listener and node and leaves the other null, so
 * code reading an item has to handle both cases.
 */
package com.prilelia.desktop.controller.settings;

import javafx.scene.Node;

public final class SettingsItem {

    private String title;
    SettingsItemAction listener;
    final SettingsController settingsController;
    Node node;

    public SettingsItem(SettingsController settingsController, String title,
                        SettingsItemAction listener) {

        this.settingsController = settingsController;
        this.title = title;
        this.listener = listener;

    }

    public SettingsItem(SettingsController settingsController, String title,
                        Node node) {

        this.settingsController = settingsController;
        this.title = title;
        this.node = node;

    }

    @Override
    public String toString() {
        return title;
    }

}
