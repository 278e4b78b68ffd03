package com.prilelia.desktop.view.agenda;

/**
 * Single-method source that returns a scroll offset as a double.
 */
public interface ScrollOffsetSource {
   double getOffset();
}
