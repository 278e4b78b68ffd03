/*
 * Sets up a help-video controller. It casts the controller to HelpVideoController and passes it a
 * Media built from a fixed remote base address plus videoFile, the title, and the value 805. Any
 * other controller type causes a ClassCastException.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.HelpVideoController;

import javafx.scene.media.Media;

final class HelpVideoConfigurer implements ControllerConfigurator {
    private String title;
    private String videoFile;

    HelpVideoConfigurer(String videoFile, String title) {
        this.videoFile = videoFile;
        this.title = title;
    }

    @Override
    public final void configureController(Object controller) {
        HelpVideoController helpVideoController = (HelpVideoController) controller;
        helpVideoController.configure(new Media("https://www.vendor.example/desktop/videos/" + this.videoFile), this.title, 805);
    }
}
