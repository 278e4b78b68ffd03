package com.prilelia.desktop.model.db;

import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;

import org.jetbrains.annotations.Nullable;

public enum SimpleEvent$VisibilityType {
    CONFIDENTIAL("http://schemas.google.com/g/2005#event.confidential", 1, "visibilityConfidential", "confidential"),
    DEFAULT("http://schemas.google.com/g/2005#event.default", 0, "visibilityDefault", "default"),
    PRIVATE("http://schemas.google.com/g/2005#event.private", 2, "visibilityPrivate", "private"),
    PUBLIC("http://schemas.google.com/g/2005#event.public", 3, "visibilityPublic", "public"),
    PERSONAL("http://schemas.google.com/g/2005#event.private", 2, "visibilityPrivate", "private");

    private String googleString;
    private String googleOAuth2String;
    private String stringResId;
    private int androidId;

    SimpleEvent$VisibilityType(String googleString, int androidId, String stringResId, String googleOAuth2String) {
        this.googleString = googleString;
        this.androidId = androidId;
        this.stringResId = stringResId;
        this.googleOAuth2String = googleOAuth2String;
    }

    /** Google Calendar API */
    public final String getGoogleString() { return this.googleString; }

    /** Google API (OAuth2) */
    public final String getGoogleOAuth2String() { return this.googleOAuth2String; }
    public final String getStringResId() { return this.stringResId; }
    public final int getAndroidId() { return this.androidId; }

    public static SimpleEvent$VisibilityType fromAndroidId(int androidId) {
        for (SimpleEvent$VisibilityType visibilityType: values()) {
            if (visibilityType.androidId == androidId) {
                return visibilityType;
            }
        }
        return null;
    }

    public static SimpleEvent$VisibilityType fromExchange(@Nullable Sensitivity sensitivity) {
        if (sensitivity == null) {
            return DEFAULT;
        }
        switch (sensitivity) {
            case Normal:
                return DEFAULT;
            case Private:
                return PRIVATE;
            case Confidential:
                return CONFIDENTIAL;
            case Personal:
                return PERSONAL;
            default:
                return DEFAULT;
        }
    }

    public final Sensitivity asExchange() {
        switch (this) {
            case DEFAULT:
                return Sensitivity.Normal;
            case PRIVATE:
                return Sensitivity.Private;
            case PUBLIC:
                return Sensitivity.Normal;
            case CONFIDENTIAL:
                return Sensitivity.Confidential;
            case PERSONAL:
                return Sensitivity.Personal;
            default:
                return Sensitivity.Normal;
        }
    }

    /** Maps a Graph API sensitivity string; unknown values give null. */
    @Nullable
    public static SimpleEvent$VisibilityType fromGraphAPI(@Nullable String sensivity) {
        if ("normal".equals(sensivity)) {
            return DEFAULT;
        }
        else if ("personal".equals(sensivity)) {
            return PERSONAL;
        }
        else if ("private".equals(sensivity)) {
            return PRIVATE;
        }
        else if ("confidential".equals(sensivity)) {
            return CONFIDENTIAL;
        }
        else {
            return null;
        }
    }
}
