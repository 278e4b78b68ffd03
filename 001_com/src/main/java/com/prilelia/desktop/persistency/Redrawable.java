/*
 * Single-method callback, used by the preference-backed properties here as their refresher.
 */
package com.prilelia.desktop.persistency;

public interface Redrawable {

    void redraw();

}
