package com.prilelia.desktop.persistency;

import javafx.scene.text.FontWeight;

/**
 * A font as stored in the properties ("size:0:weight:family"), before it is turned into a Font.
 */
public final class FontSpec {

    public final double size;
    public final FontWeight weight;
    public final String family;

    /**
     * The int size widens to double, so 12 becomes 12.0.
     */
    public FontSpec(final int size, final FontWeight weight, final String family) {
        this.size = size;
        this.weight = weight;
        this.family = family;
    }

    /**
     * Normal weight and a null family.
     */
    public FontSpec(final int size) {
        this(size, FontWeight.NORMAL, null);
    }
}
