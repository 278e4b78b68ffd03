/*
 * Mirrors a boolean preference, negated when inverted is true; inverted != stored is an XOR, so
 * inverted true with stored false gives true. The refresher re-reads the value, applies the same
 * negation, and sets it only on change.
 */
package com.prilelia.desktop.persistency;

import javafx.beans.property.SimpleBooleanProperty;

final class InvertibleBooleanProperty extends SimpleBooleanProperty {
    final Redrawable refresher;

    public InvertibleBooleanProperty(final String prefKey, final boolean defaultValue, final boolean inverted) {
        super(inverted != PropertyUtils.getBooleanPropertyOrDefault(prefKey, defaultValue));
        refresher = () -> {
            boolean value = PropertyUtils.getBooleanPropertyOrDefault(prefKey, defaultValue);
            if (inverted) {
                value = !value;
            }
            if (InvertibleBooleanProperty.this.get() != value) {
                InvertibleBooleanProperty.this.set(value);
            }
        };
    }
}
