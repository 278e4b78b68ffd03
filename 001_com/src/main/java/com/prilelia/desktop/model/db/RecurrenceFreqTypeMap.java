/*
 * Builds a table indexed by RecurrenceFreqType ordinal giving DAILY 1, WEEKLY 2, MONTHLY 3 and
 * YEARLY 4, filled once when the class is initialized; other constants read 0.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.RecurrenceFreqType;

final class RecurrenceFreqTypeMap {
    static final int[] $SwitchMap$com$prilelia$desktop$model$RecurrenceFreqType = new int[RecurrenceFreqType.values().length];

    static {
        // A NoSuchFieldError for a constant missing at run time leaves only that slot at 0; later
        // entries are still filled.
        try {
            $SwitchMap$com$prilelia$desktop$model$RecurrenceFreqType[RecurrenceFreqType.DAILY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$RecurrenceFreqType[RecurrenceFreqType.WEEKLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$RecurrenceFreqType[RecurrenceFreqType.MONTHLY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilelia$desktop$model$RecurrenceFreqType[RecurrenceFreqType.YEARLY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
