package com.prilelia.desktop.view.day;

/**
 * Implement this to listen to clicks on a time slot.
 *
 */
public interface TimeClickListener {

	/**
	 * This callback will provide the time of the clicked slot.
	 */
	public void clickedOnTime(int startTime);

}
