package com.prilelia.desktop.foundation

import java.util.Date

/**
 * What a new task is created with: name, note, due date, and what runs after it was saved.
 */
class NewTaskData(val name: String?, val note: String?, val dueDate: Date?, val callback: Runnable?)
