package com.prilelia.desktop.model.db;

import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;

import org.jetbrains.annotations.Nullable;

public enum SimpleEvent$TransparencyType {
    OPAQUE("http://schemas.google.com/g/2005#event.opaque", 0, 2, "busy", "opaque", "busy"),
    TRANSPARENT("http://schemas.google.com/g/2005#event.transparent", 1, 0, "free", "transparent", "free"),
    OUTLOOK_AWAY("http://schemas.google.com/g/2005#event.transparent", 101, 3, "away", "transparent", "oof"),
    TENTATIVE("http://schemas.google.com/g/2005#event.transparent", 2, 1, "freebusytentative", "opaque", "tentative"),
    NODATA("http://schemas.google.com/g/2005#event.opaque", 0, 2, "busy", "opaque", "unknown"),
    WORKING_ELSEWHERE("http://schemas.google.com/g/2005#event.transparent", 101, 3, "workingelsewhere", "transparent", "workingElsewhere");

    private String googleString;
    private String googleOAuth2String;
    private String graphApiString;

    private String stringResId;

    private int androidId;

    private int availabilityStatusId;

    private SimpleEvent$TransparencyType(String googleString, int androidId, int availabilityStatusId, String stringResId, String googleOAuth2String, String graphApiString) {
        this.googleString = googleString;
        this.androidId = androidId;
        this.availabilityStatusId = availabilityStatusId;

        this.stringResId = stringResId;

        this.googleOAuth2String = googleOAuth2String;

        this.graphApiString = graphApiString;
    }

    /** Google Calendar API */
    public final String getGoogleString() { return this.googleString; }

    /** Google Calendar API (OAuth2) */
    public final String getGoogleOAuth2String() {return this.googleOAuth2String; }

    public final String getStringResId() {return this.stringResId; }

    public final int getAndroidId() { return this.androidId; }
    public final int getAvailabilityStatusId() { return this.availabilityStatusId; }

    public final String toGraphAPI() { return this.graphApiString; }

    public final LegacyFreeBusyStatus asExchange() {
        switch (this) {
            case NODATA:
                return LegacyFreeBusyStatus.NoData;
            case OPAQUE:
                return LegacyFreeBusyStatus.Busy;
            case TRANSPARENT:
                return LegacyFreeBusyStatus.Free;
            case TENTATIVE:
                return LegacyFreeBusyStatus.Tentative;
            case OUTLOOK_AWAY:
            case WORKING_ELSEWHERE:
                return LegacyFreeBusyStatus.OOF;
            default:
                return LegacyFreeBusyStatus.Busy;
        }
    }

    public final int asMacOS() {
        switch (this) {
            case NODATA:
                return -1;
            case OPAQUE:
                return 0;
            case TRANSPARENT:
                return 1;
            case TENTATIVE:
                return 2;
            case OUTLOOK_AWAY:
                return 3;
            default:
                return 0;
        }
    }

    public static SimpleEvent$TransparencyType fromAndroidId(int androidId) {
        for (SimpleEvent$TransparencyType transparencyType: values()) {
            if (transparencyType.androidId == androidId) {
                return transparencyType;
            }
        }
        return null;
    }

    public static SimpleEvent$TransparencyType fromAvailabilityStatus(int availabilityStatus) {
        for (SimpleEvent$TransparencyType transparencyType: values()) {
            if (transparencyType.availabilityStatusId == availabilityStatus) {
                return transparencyType;
            }
        }
        return null;
    }

    public static SimpleEvent$TransparencyType fromMacOS(int macosId) {
        switch (macosId) {
            case 0:
                return OPAQUE;
            case 1:
                return TRANSPARENT;
            case 2:
                return TENTATIVE;
            case 3:
                return OUTLOOK_AWAY;
            case -1:
                return NODATA;
            default:
                return OPAQUE;
        }
    }


    public static SimpleEvent$TransparencyType fromExchange(@Nullable LegacyFreeBusyStatus legacyFreeBusyStatus) {
        if (legacyFreeBusyStatus == null) {
            return OPAQUE;
        }
        switch (legacyFreeBusyStatus) {
            case Busy:
                return OPAQUE;
            case Free:
                return TRANSPARENT;
            case Tentative:
                return TENTATIVE;
            case OOF:
                return OUTLOOK_AWAY;
            case NoData:
                return NODATA;
            default:
                return OPAQUE;
        }
    }
}
