package com.prilelia.desktop.view.month;

import java.util.Date;

/**
 * Called when a day of a month or week box view is clicked.
 */
public interface DayClickListener {

	/**
	 * Receives the date of the clicked day.
	 */
	void onClickedDay(Date day);

}
