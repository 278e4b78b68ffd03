/*
 * Split pane that keeps divider offsets in pixels across resizes, so the panes keep their sizes.
 * Dividers before the flexible pane are measured from the start edge, and those at or after it
 * from the end edge.
 */
package com.prilelia.desktop.view;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

public class NonWeightedSplitPane extends SplitPane {
	/**
	 * -1 means no flexible pane, so every divider is measured from the start.
	 */
	private int flexiblePane = -1;
	private boolean ignoreResizes;

	@Override
	public void resize(double width, double height) {
		// Skipped while the size is still zero, while resizes are ignored, or when the size is
		// unchanged.
		if (getWidth() != 0 && getHeight() != 0 && !ignoreResizes && (getWidth() != width || getHeight() != height)) {
			final double[] positions = getDividerPositions();
			final double[] adjusted = new double[positions.length];
			for (int i = 0; i < positions.length; i++) {
				final double pos = positions[i];
				if (i >= flexiblePane && flexiblePane != -1) {
					double max = getOrientation() == Orientation.VERTICAL ? getHeight() : getWidth();
					// Example: width 1000 and divider 0.7 gives 300 px from the end. At width 1200
					// it becomes 1 - 300/1200 = 0.75.
					adjusted[i] = max - pos * max;
				} else {
					// Example: width 1000 and divider 0.3 gives 300 px from the start. At width
					// 1200 it becomes 0.25.
					adjusted[i] = pos * (getOrientation() == Orientation.VERTICAL ? getHeight() : getWidth());
				}
			}

			super.resize(width, height);

			for (int i = 0; i < adjusted.length; i++) {
				double pos = adjusted[i];
				if (i >= flexiblePane && flexiblePane != -1) {
					double max = getOrientation() == Orientation.VERTICAL ? getHeight() : getWidth();
					positions[i] = 1 - pos / max;
				} else {
					double max = getOrientation() == Orientation.VERTICAL ? getHeight() : getWidth();
					positions[i] = pos / max;
				}
			}
			setDividerPositions(positions);
		} else {
			super.resize(width, height);
		}
	}

	public int getFlexiblePane() {
		return flexiblePane;
	}

	public void setFlexiblePane(int flexiblePane) {
		this.flexiblePane = flexiblePane;
	}

	public void setIgnoreResizes(boolean ignoreResizes) {
		this.ignoreResizes = ignoreResizes;
	}
}
