/*
 * Ties a one-off action to the controller's sync manager, so it fires on the next sync finish
 * whatever that sync's outcome.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.formatting.DayEntry;

/**
 * Unregisters itself and runs the given runnable when a sync finishes.
 */
class RunnableOnSyncFinished extends BaseDialogController {

    private Controller controller;
    private Runnable run;

    RunnableOnSyncFinished(Controller controller, Runnable run) {
        this.controller = controller;
        this.run = run;
    }

    @Override
    public void syncFinished(boolean success, String message, boolean refreshView, Exception exception,
            boolean fullResync, Object syncObject, DayEntry... days) {
        // Removal comes before the run, so the runnable executes with this listener already
        // detached. All of the sync arguments are ignored.
        this.controller.syncManager.removeListener(this);
this.run.run();
    }
}
