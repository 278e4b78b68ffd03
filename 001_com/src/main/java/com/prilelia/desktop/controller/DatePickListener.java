package com.prilelia.desktop.controller;

import java.time.LocalDate;

/**
 * Listener for picking a date.
 */
public interface DatePickListener {
	/**
	 * New date successfully picked.
	 * @param newDate New picked date.
	 */
	void datePicked(LocalDate newDate);
}
