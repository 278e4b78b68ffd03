package com.prilelia.desktop.controller.settings;

/**
 * An entry of a combo box: the text shown and the value stored for it.
 */
final class ComboItem {

	final int index;
	private final String label;

	ComboItem(String label, int index) {
		this.label = label;
		this.index = index;
	}

	/**
	 * The combo box shows toString, so the label is the visible text and index is the value
	 * stored.
	 */
	@Override
	public final String toString() {
		return label;
	}
}
