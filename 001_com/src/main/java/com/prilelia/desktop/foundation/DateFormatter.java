/*
 * A SimpleDateFormat built from a pattern string; isEnabled always returns false.
 */
package com.prilelia.desktop.foundation;

import java.text.SimpleDateFormat;

public final class DateFormatter extends SimpleDateFormat {

	public static boolean isEnabled() {
		return false;
	}
	
	public DateFormatter(String format) {
		super(format);
	}

}
