/*
 * Lists two snooze kinds, MOVE_REMINDER and BEFORE_START, with no fields or behavior.
 */
package com.prilelia.desktop.foundation;

public enum SnoozeType {

	MOVE_REMINDER,
	BEFORE_START;

}
