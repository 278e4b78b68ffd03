package com.prilelia.desktop.view.agenda;

/**
 * A view that computes its own height in a vertical reorder layout.
 */
public interface HeightComputingView {

	double computeHeight();
}
