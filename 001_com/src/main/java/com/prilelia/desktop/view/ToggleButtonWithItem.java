/*
 * Toggle button that holds an arbitrary item, set once at construction and returned by getItem.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.ToggleButton;

public class ToggleButtonWithItem<T> extends ToggleButton {
    private final T item;

    public ToggleButtonWithItem(final String text, T item) {
        super(text);
        this.item = item;
    }

    public T getItem() {
        return item;
    }
}
