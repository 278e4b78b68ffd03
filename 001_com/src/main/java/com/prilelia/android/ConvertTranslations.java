/*
 * Defines a three-value kind enum for translations and an int-to-decimal-string helper.
 */
package com.prilelia.android;

public class ConvertTranslations {
    public static enum Type {
        STRING,
        ARRAY,
        PLURAL,
    }

    public static String intToString(int value) {
        return "" + value;
    }
}
