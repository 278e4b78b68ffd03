/*
 * Shows a progress indicator while a sync runs and hides it when the sync ends, ignoring the
 * account, sync type, success flag and every other callback argument.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.network.SyncType;

import javafx.scene.control.ProgressIndicator;

final class SyncProgressListener extends BaseDialogController {

    private ProgressIndicator indicator;

    public SyncProgressListener(ProgressIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final void syncStarted(String accountName, SyncType syncType) {
        indicator.setVisible(true);
    }

    @Override
    public final void syncFinished(boolean success, String message, boolean refreshView, Exception exception, boolean fullResync, Object syncObject, DayEntry... days) {
        // The indicator hides on both success and failure, since success is not checked.
        indicator.setVisible(false);
    }
}
