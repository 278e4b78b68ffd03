package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.TimerScheduler;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.application.Platform;

/**
 * Handles automatic syncing
 */
public final class AutoSyncTask implements Runnable {
    private static AutoSyncTask instance;
    private LayoutContext layout;
    private final Redrawable autoSyncListener;

    /**
     * Get the AutoSync task and if it doesn't exist make a new task.
     * <p>
     * Note that the new layout replaces older ones
     *
     * @param layout the layout
     * @return the AutoSyncTask
     */
    public static synchronized AutoSyncTask getInstance(LayoutContext layout) {
        if (instance == null) {
            instance = new AutoSyncTask(layout);
        } else {
            instance.layout = layout;
        }
        return instance;
    }

    private AutoSyncTask(LayoutContext layout) {
        this.layout = layout;
        autoSyncListener = this::scheduleNextSync;
        PropertyUtils.registerRedrawableForKeys(autoSyncListener, "autosync", "autosyncinterval", "autosyncstart", "autosyncend");
        scheduleNextSync();
    }

    /**
     * Determines a schedule point to next synchronization and schedules the sync
     */
    private void scheduleNextSync() {
        int interval = Math.max(5, PropertyUtils.getIntegerProperty("autosyncinterval", 120));
        TimerScheduler.scheduleAt(this, this, new Date(new Date().getTime() + interval * 60 * 1000));
    }

    /**
     * Starts a timed sync on the JavaFX application thread, if automatic sync is on, and schedules the next one.
     */
    public final void run() {
        System.out.printf("Autosync at " + new Date());

        if (PropertyUtils.getBooleanPropertyOrDefault("autosync", true)) {
            Platform.runLater(() ->  layout.actions.startSync(false, SyncType.SYNC_TIMED));
        }

        // Reschedule for next sync
        scheduleNextSync();
    }
}
