/*
 * Plain holder of a font size, weight and family; the size-only constructor leaves weight and
 * family null.
 */
package com.prilelia.desktop.persistency;

import javafx.scene.text.FontWeight;

public final class TextStyle {
    public int size;
    private FontWeight weight;
    public String family;

    public TextStyle(int size, FontWeight weight, String family) {
        this.size = size;
        this.weight = weight;
        this.family = family;
    }

    public TextStyle(int size) {
        this.size = size;
    }
}
