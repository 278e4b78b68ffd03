/*
 * Wraps a glass application event handler. A quit action first runs the wrapped handler and then
 * closes the app through Controller. Theme changes pass straight through, and the tray controller
 * reference is only stored.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.Controller;
import com.sun.glass.ui.Application;

final class QuitInterceptingEventHandler extends Application.EventHandler {
    private Application.EventHandler delegate;
    private TrayIconController owner;

    QuitInterceptingEventHandler(TrayIconController owner, Application.EventHandler delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void handleQuitAction(Application application, long time) {
        this.delegate.handleQuitAction(application, time);
        Controller.closeApp();
    }

    @Override
    public final boolean handleThemeChanged(String themeName) {
        return this.delegate.handleThemeChanged(themeName);
    }
}
