/*
 * Holds a JavaFX Color built from an integer color preference. The refresher re-reads the
 * preference, converts the current color back to an int, and sets the property only when the two
 * ints differ, so listeners fire only on a real change.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.foundation.DialogUtils;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

final class ColorProperty extends SimpleObjectProperty<Color> {
    final Redrawable refresher;

    public ColorProperty(final String colorKey, final int defaultValue) {
        super(DialogUtils.toColor(PropertyUtils.getColorProperty(colorKey, defaultValue)));
        refresher = () -> {
            int value = PropertyUtils.getColorProperty(colorKey, defaultValue);
            if (DialogUtils.colorToInt(ColorProperty.this.get()) != value) {
                ColorProperty.this.set(DialogUtils.toColor(value));
            }
        };
    }
}
