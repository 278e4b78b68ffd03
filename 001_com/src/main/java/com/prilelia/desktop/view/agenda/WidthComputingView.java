package com.prilelia.desktop.view.agenda;

/**
 * A view that computes its own width in a horizontal reorder layout.
 */
public interface WidthComputingView {

	double computeWidth();
}
