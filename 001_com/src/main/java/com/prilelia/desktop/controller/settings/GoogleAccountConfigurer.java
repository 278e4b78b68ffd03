/*
 * Passes the runnable given at construction to a SetupGoogleAccountController through
 * setRunAfterAccountCreated. The configurer keeps no other state.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.SetupGoogleAccountController;
import com.prilelia.desktop.foundation.ControllerConfigurator;

final class GoogleAccountConfigurer implements ControllerConfigurator {

    private Runnable runAfterAccountCreated;

    GoogleAccountConfigurer(Runnable runAfterAccountCreated) {

        this.runAfterAccountCreated = runAfterAccountCreated;

    }

    /**
     * The cast throws ClassCastException if any other controller type is passed in.
     */
    @Override
    public void configureController(Object controller) {

        ((SetupGoogleAccountController)controller).setRunAfterAccountCreated(runAfterAccountCreated);

    }

}
