/*
 * Callback for a settings entry that runs an action when chosen; it has one method with no
 * arguments.
 */
package com.prilelia.desktop.controller.settings;

public interface SettingsItemAction {

    abstract void itemSelected();

}
