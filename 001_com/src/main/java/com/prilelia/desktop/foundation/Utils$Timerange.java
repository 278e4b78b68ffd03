package com.prilelia.desktop.foundation;

/**
 * Time range units with their factor in minutes.
 */
public enum Utils$Timerange {
	MINUTES("reminderTimeChoices0", 1),
	HOURS("reminderTimeChoices1", 60),
	DAYS("reminderTimeChoices2", 24 * 60),
	WEEKS("reminderTimeChoices3", 7 * 24 * 60);

	private String resourceBundleKey;
	private int minutesFactor;
	
	private Utils$Timerange(String resourceBundleKey, int minutesFactor) {
		this.resourceBundleKey = resourceBundleKey;
		this.minutesFactor = minutesFactor;
	}

	public final String getResourceBundleKey() {
		return resourceBundleKey;
	}	
	
	public final int getMinutesFactor() {
		return minutesFactor;
	}
}
