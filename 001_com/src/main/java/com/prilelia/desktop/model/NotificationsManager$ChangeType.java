package com.prilelia.desktop.model;

public enum NotificationsManager$ChangeType {
    DISMISS,
    NEWREMINDER,
    OTHER
}
