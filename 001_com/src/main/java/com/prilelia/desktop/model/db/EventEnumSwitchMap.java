/*
 * Builds four lookup tables indexed by a constant's ordinal(), each giving a small fixed case
 * number: Exchange LegacyFreeBusyStatus and Sensitivity, and SimpleEvent's TransparencyType and
 * VisibilityType. A switch that reads table[value.ordinal()] keeps matching the same numbers even
 * if an enum's declaration order changes. All four arrays are filled once, in the static
 * initializer, the first time the class is used; slots for constants not listed stay 0.
 */
package com.prilelia.desktop.model.db;

import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;

final class EventEnumSwitchMap {
    /**
     * Filled last, in the static block: Normal 1, Private 2, Confidential 3, Personal 4.
     */
    static final int[] $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$Sensitivity;
    static final int[] $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType;
    static final int[] $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType;
    /**
     * The only table allocated in its declaration; that initializer runs before the static block,
     * so the array exists before the block writes into it.
     */
    static final int[] $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$LegacyFreeBusyStatus = new int[LegacyFreeBusyStatus.values().length];

    static {
        // Each write sits in its own try, so if a listed constant is absent from the enum loaded
        // at run time, the NoSuchFieldError leaves just that slot at 0 and the remaining entries
        // are still set.
        try {
            // Busy 1, Free 2, Tentative 3, OOF 4, NoData 5; for example OOF reads 4, and any other
            // constant reads 0, which matches none of them.
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$LegacyFreeBusyStatus[LegacyFreeBusyStatus.Busy.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$LegacyFreeBusyStatus[LegacyFreeBusyStatus.Free.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$LegacyFreeBusyStatus[LegacyFreeBusyStatus.Tentative.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$LegacyFreeBusyStatus[LegacyFreeBusyStatus.OOF.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$LegacyFreeBusyStatus[LegacyFreeBusyStatus.NoData.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Each remaining table is allocated just before it is filled and sized by values().length,
        // so every ordinal fits.
        $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType = new int[SimpleEvent.TransparencyType.values().length];
        try {
            // Numbers follow this listing, not the enum's declaration order: NODATA 1 up to
            // WORKING_ELSEWHERE 6.
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType[SimpleEvent.TransparencyType.NODATA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType[SimpleEvent.TransparencyType.OPAQUE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType[SimpleEvent.TransparencyType.TRANSPARENT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType[SimpleEvent.TransparencyType.TENTATIVE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType[SimpleEvent.TransparencyType.OUTLOOK_AWAY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$TransparencyType[SimpleEvent.TransparencyType.WORKING_ELSEWHERE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType = new int[SimpleEvent.VisibilityType.values().length];
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType[SimpleEvent.VisibilityType.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // PRIVATE, CONFIDENTIAL and PERSONAL get 2, 4 and 5 here, while the Sensitivity table
            // gives Private, Confidential and Personal 2, 3 and 4, so a number from one table is
            // not comparable with the other.
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType[SimpleEvent.VisibilityType.PRIVATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType[SimpleEvent.VisibilityType.PUBLIC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType[SimpleEvent.VisibilityType.CONFIDENTIAL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$db$SimpleEvent$VisibilityType[SimpleEvent.VisibilityType.PERSONAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$Sensitivity = new int[Sensitivity.values().length];
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$Sensitivity[Sensitivity.Normal.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$Sensitivity[Sensitivity.Private.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$Sensitivity[Sensitivity.Confidential.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$microsoft$exchange$webservices$data$core$enumeration$property$Sensitivity[Sensitivity.Personal.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
