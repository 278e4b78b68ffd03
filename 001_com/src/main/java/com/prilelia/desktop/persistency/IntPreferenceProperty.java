/*
 * Mirrors an int preference as a JavaFX integer property. The refresher re-reads the stored value
 * and sets it only when it differs, so listeners fire only on change.
 */
package com.prilelia.desktop.persistency;

import javafx.beans.property.SimpleIntegerProperty;

final class IntPreferenceProperty extends SimpleIntegerProperty {
    final Redrawable refresher;

    public IntPreferenceProperty(final String propertyName, final int defaultValue) {
        super(PropertyUtils.getIntegerProperty(propertyName, defaultValue));
        refresher = () -> {
            int value = PropertyUtils.getIntegerProperty(propertyName, defaultValue);
            if (IntPreferenceProperty.this.get() != value) {
                IntPreferenceProperty.this.set(value);
            }
        };
    }
}
