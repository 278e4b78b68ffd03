package com.prilelia.desktop.view.modularlayout;

/**
 * A module that may be made smaller than the layout's default minimum size.
 */
public interface MinSizeProvider {
    int getModuleMinSizeInPixels();
}
