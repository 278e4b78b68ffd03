/*
 * Toggle button that reports 20 pixels as both its minimum and its preferred width, whatever the
 * length of its text.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.ToggleButton;

public class ToggleShortButton extends ToggleButton {
    private String shortText;

    public ToggleShortButton(final String text, final String shortText) {
        super(text);
        this.shortText = shortText;
        setMinWidth(20);
    }
    @Override
    protected double computePrefWidth(double v) {
        return 20;
    }
}
