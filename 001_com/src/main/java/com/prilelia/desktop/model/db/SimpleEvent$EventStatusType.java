package com.prilelia.desktop.model.db;

public enum SimpleEvent$EventStatusType {
    CANCELED(2),
    CONFIRMED(1),
    TENTATIVE(0);

    private int eventStatus;
    SimpleEvent$EventStatusType(int eventStatus) {
        this.eventStatus = eventStatus;
    }

    public static SimpleEvent$EventStatusType fromAndroidID(int androidId) {
        for (SimpleEvent$EventStatusType eventStatusType: values()) {
            if (eventStatusType.getEventStatus() == androidId) {
                return eventStatusType;
            }
        }
        return null;
    }

    public final int getEventStatus() {
        return eventStatus;
    }
}
