package com.prilelia.desktop.view.agenda;

/**
 * Single-method source that returns a scroll extent as a double.
 */
public interface ScrollExtentSource {
   double getExtent();
}
