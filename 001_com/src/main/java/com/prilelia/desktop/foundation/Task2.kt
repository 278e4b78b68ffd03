/*
 * Holds a task's title, due date, notes and post-save callback.
 */
package com.prilelia.desktop.foundation

import java.util.Date

class Task2(val title:String?, val dueDate: Date?, val notes:String?, var afterSavingEvent: Runnable?)
