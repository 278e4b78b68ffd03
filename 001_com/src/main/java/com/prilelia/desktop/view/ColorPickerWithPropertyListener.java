/*
 * Color picker that registers for redraws on the property key pn. On each redraw it sets its value
 * from the color stored under that key at index ccIndex, converted by DialogUtils.toColor.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import javafx.scene.control.ColorPicker;

public class ColorPickerWithPropertyListener extends ColorPicker implements Redrawable {

    final private String pn;
    private final int ccIndex;

    public ColorPickerWithPropertyListener(String pn, int ccIndex) {
        this.pn = pn;
        this.ccIndex = ccIndex;
        PropertyUtils.registerRedrawableForKeys(this, pn);
    }

    @Override
    public void redraw() {
        // Only redraw sets the value; the constructor does not set an initial color.
        setValue(DialogUtils.toColor(PropertyUtils.getColorProperty(pn, ccIndex)));
    }
}
