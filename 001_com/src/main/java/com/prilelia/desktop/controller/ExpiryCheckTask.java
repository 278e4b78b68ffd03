package com.prilelia.desktop.controller;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * TimerTask that checks if manual update is necessary.
 */
final class ExpiryCheckTask extends TimerTask {

    private static final long EXPIRES_TIMESTAMP = 1714564800000L;

    /**
     * Controller.
     */
    final Controller controller;

    /**
     * Constructor that sets the controller.
     *
     * @param controller Controller.
     */
    ExpiryCheckTask(final Controller controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void run() {
        // Compares wall-clock epoch milliseconds with the fixed expiry. Once past it, the dialog
        // is queued on the FX thread.
        if (new Date().getTime() > EXPIRES_TIMESTAMP) {
            Platform.runLater(new ExpiredVersionDialog(this));

            // Hard exit after 600,000 ms (10 minutes), even if the dialog is still open.
            new Timer().schedule(new ExitAfterDelayTask(this), 600_000L);
        }
    }

}
