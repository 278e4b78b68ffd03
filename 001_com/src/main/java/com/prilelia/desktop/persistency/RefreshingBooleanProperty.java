/*
 * True while a preference key exists, whatever its value; the refresher checks for the key again
 * and sets the property only on change.
 */
package com.prilelia.desktop.persistency;

import javafx.beans.property.SimpleBooleanProperty;

final class RefreshingBooleanProperty extends SimpleBooleanProperty {
    final Redrawable refresher;

    public RefreshingBooleanProperty(final String name) {
        super(PropertyUtils.hasProperty(name));

        refresher = () -> {
            boolean value = PropertyUtils.hasProperty(name);
            if (RefreshingBooleanProperty.this.get() != value) {
                RefreshingBooleanProperty.this.set(value);
            }
        };
    }
}
