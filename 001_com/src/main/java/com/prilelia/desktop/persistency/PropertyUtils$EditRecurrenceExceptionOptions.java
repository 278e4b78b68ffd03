package com.prilelia.desktop.persistency;

public enum PropertyUtils$EditRecurrenceExceptionOptions {
	
	ASK, ALWAYS_SINGLE_EVENT,

}
