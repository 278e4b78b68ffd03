/*
 * True while an int preference equals selectValue; with selectValue 2 it is true only while the
 * stored value is 2. The refresher recomputes the match and sets it only when it changed.
 */
package com.prilelia.desktop.persistency;

import javafx.beans.property.SimpleBooleanProperty;

final class IndexMatchBooleanProperty extends SimpleBooleanProperty {
    final Redrawable refresher;

    public IndexMatchBooleanProperty(final String property, final int defaultVal, final int selectValue) {
        super(PropertyUtils.getIntegerProperty(property, defaultVal) == selectValue);
        refresher = () -> {
            boolean value = PropertyUtils.getIntegerProperty(property, defaultVal) == selectValue;
            if (IndexMatchBooleanProperty.this.get() != value) {
                IndexMatchBooleanProperty.this.set(value);
            }
        };
    }
}
