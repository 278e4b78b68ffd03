/*
 * Builds, once at class load, a table from each general language's ordinal to a fixed case number
 * from 1 to 7, and leaves any unmapped slot at the array default of 0.
 */
package unnamed;

import com.prilelia.desktop.persistency.PropertyUtils;

final class GeneralLanguageSwitchMap {
    // Maps each language's ordinal to its case number in a switch; constants missing at runtime are skipped.
    static final int[] generalLanguageIndex = new int[PropertyUtils.GeneralLanguage.values().length];

    static {
        // Each store has its own try, so a NoSuchFieldError for one constant leaves only that slot
        // at 0 and the later stores still run; for example, if GERMAN had ordinal 1, slot 1 would
        // hold 2.
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.ENGLISH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.GERMAN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.FRENCH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.ITALIAN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.POLISH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.PORTUGUESE_BRAZIL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            generalLanguageIndex[PropertyUtils.GeneralLanguage.SPANISH.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
