/*
 * Sync listener for the modular layout. When a sync starts, it moves floating events in the
 * layout's database on the shared background executor. When a sync finishes, it notifies the
 * listeners of the layout actions' filter model, whatever the outcome.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.network.FloatingEventsMover;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

class ControllerSyncListener extends BaseDialogController {

    private SyncController controller;

    private LayoutContext layout;

    ControllerSyncListener(SyncController controller, LayoutContext layout) {
        this.controller = controller;
        this.layout = layout;
    }


    @Override
    public void syncStarted(String userId, SyncType syncType) {
        // SYNC_FLOAT syncs return early, and any other type, including null, queues the move.
        if (syncType != null && syncType == SyncType.SYNC_FLOAT) {
            return;
        }
        // The work is submitted rather than run here, so syncStarted returns without waiting for
        // the move.
        CalendarDataManager.backgroundExecutor.submit(() -> {
            new ConvertTranslations();
            FloatingEventsMover.moveFloatingEvents(layout.database, null);
        });
    }

    @Override
    public void syncFinished(boolean success, String message, boolean refreshView, Exception e,
            boolean fullResync, Object calendar, DayEntry... days) {
        layout.actions.getFilterModel().notifyListeners();
    }
}
