package com.prilelia.desktop.view.custom;

/**
 * Checkbox target.
 */
public interface CheckTarget {
    // the target to be set by the checkbox value
    void setCheck(boolean value);
}
