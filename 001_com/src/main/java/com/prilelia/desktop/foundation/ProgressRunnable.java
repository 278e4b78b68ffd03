/*
 * Callback for a long job, given the progress controller and the stage showing progress.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.controller.ProgressController;

import javafx.stage.Stage;

/**
 * Represents a long-running operation.
 */
public interface ProgressRunnable {
    void run(ProgressController progressController, Stage progressStage);
}
