/*
 * Exposes an int preference as an enum value by using the stored id as an index into idMap. The
 * refresher compares the current value's ordinal with the stored id, so it stays consistent only
 * when idMap[i].ordinal() equals i.
 */
package com.prilelia.desktop.persistency;

import javafx.beans.property.SimpleObjectProperty;

final class EnumProperty<T extends Enum> extends SimpleObjectProperty<T> {
    final Redrawable refresher;

    public EnumProperty(final T[] idMap, final String key, final int defaultId) {
        super(idMap[PropertyUtils.getIntegerProperty(key, defaultId)]);
        refresher = () -> {
            int value = PropertyUtils.getIntegerProperty(key, defaultId);
            if (EnumProperty.this.get().ordinal() != value) {
                EnumProperty.this.set(idMap[value]);
            }
        };
    }
}
