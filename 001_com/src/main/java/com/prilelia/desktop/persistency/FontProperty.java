/*
 * Holds a Font looked up from a font-name preference. The refresher fetches the Font again and
 * sets it when the result is a different object, because the check compares references, not
 * equals.
 */
package com.prilelia.desktop.persistency;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.text.Font;

final class FontProperty extends SimpleObjectProperty<Font> {
    final Redrawable refresher;

    public FontProperty(String nameKey, String defaultName) {
        super(PropertyUtils.getFontProperty(nameKey, defaultName));
        refresher = () -> {
            Font value = PropertyUtils.getFontProperty(nameKey, defaultName);
            if (FontProperty.this.get() != value) {
                FontProperty.this.set(value);
            }
        };
    }
}
