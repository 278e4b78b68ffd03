/*
 * Supplies an empty body for every SyncListener callback, so a dialog controller that extends it
 * overrides only the notifications it needs and ignores the rest. It keeps no state and needs no
 * particular order of calls.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.network.SyncType;

import java.util.List;

/**
 * A generic dialog controller. 
 * As a sync listener it ignores every notification; subclasses override the ones they follow.
 */
public abstract class BaseDialogController implements SyncListener {

    @Override
    public void syncStarted(String accountName, SyncType syncType) {
    }

    /**
     * Receives the result of a sync: the success flag, the message, the exception if there was
     * one, and the affected days as varargs. Nothing is done with any of them unless a subclass
     * overrides this.
     */
    @Override
    public void syncFinished(boolean success, String message, boolean refreshView, Exception exception,
            boolean fullResync, Object syncObject, DayEntry... days) {
    }

    @Override
    public void calendarRemoved(Calendar calendar) {
    }

    @Override
    public void calendarAdded(Calendar calendar) {
    }

    @Override
    public void downloadingColors(Account account) {
    }

    @Override
    public void uploadingChanges(Account account) {
    }

    @Override
    public void wrongPassword(TasksAccount account) {
    }

    @Override
    public void syncProgress(GTasksList list) {
    }

    @Override
    public void syncProgressMsg(String msg) {
    }

    @Override
    public void syncProgress(Calendar calendar) {
    }

    @Override
    public void syncProgress(Event event) {
    }

    @Override
    public void downloadingCalendarList(List<Calendar> calendars, Account account) {
    }
}
