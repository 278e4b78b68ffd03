package com.prilelia.desktop.controller;

import java.util.TimerTask;

/**
 * TimerTask that shuts down the app after a certain expiry time.
 */
final class ExitAfterDelayTask extends TimerTask {

    /**
     * Check task.
     */
    private ExpiryCheckTask checkTask;

    /**
     * Constructor that sets the expiry check task.
     *
     * @param checkTask check task.
     */
    ExitAfterDelayTask(final ExpiryCheckTask checkTask) {
        super();
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        // Ends the JVM with status -1 whether or not the expiry dialog was answered.
        System.exit(-1);
    }
}
