/*
 * Ties push message delivery to a boolean focus property. Gaining focus starts PushClient
 * delivering messages to the given handler, and losing focus stops it.
 */
package com.prilelia.desktop.controller;

import com.prilelia.push.MessageListener;
import com.prilelia.push.PushClient;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Starts receiving push messages when focus is gained and stops when it is lost.
 */
final class ActivityFocusListener implements ChangeListener<Boolean> {
    private Controller controller;
    private MessageListener calendarSyncHandler;

    ActivityFocusListener(Controller controller, MessageListener calendarSyncHandler) {
        this.controller = controller;
        this.calendarSyncHandler = calendarSyncHandler;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> b, Boolean from, Boolean to) {
        boolean isFocused = (boolean) to;
        try {
            if (isFocused) {
                PushClient.startReceiving(calendarSyncHandler);
            } else {
                PushClient.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
