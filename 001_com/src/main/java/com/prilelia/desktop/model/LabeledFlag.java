package com.prilelia.desktop.model;

/**
 * A flag with a label.
 */
public final class LabeledFlag {

	/**
	 * Selected or not.
	 */
	public boolean enabled;

	/**
	 * Label.
	 */
	public String label;

	/**
	 * Constructor.
	 * @param enabled Status.
	 * @param label Label.
	 */
	public LabeledFlag(boolean enabled, String label) {
		super();
		this.enabled = enabled;
		this.label = label;
	}

	/**
	 * Constructor.
	 */
	public LabeledFlag() {
		super();
	}

}
