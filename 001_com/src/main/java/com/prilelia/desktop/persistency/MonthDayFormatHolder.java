/*
 * Per-thread MMdd formatter, because SimpleDateFormat must not be shared across threads.
 */
package com.prilelia.desktop.persistency;

import java.text.SimpleDateFormat;

final class MonthDayFormatHolder extends ThreadLocal {

	
   protected final Object initialValue() {
      return new SimpleDateFormat("MMdd");
   }
}
