package com.prilelia.desktop.view.custom;

/**
 * Source of the initial checkbox value.
 */
public interface CheckSource {
    // gets the initial check state
    boolean getCheck();
}
