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
    public final void syncStarted(String preferredCalendarType, SyncType syncType) {
        indicator.setVisible(true);
    }

    @Override
    public final void syncFinished(boolean b, String preferredCalendarType, boolean b2, Exception e, boolean b3, Object o, DayEntry... dayEntry) {
        indicator.setVisible(false);
    }
}
