package com.prilelia.desktop.persistency;

public enum PropertyUtils$RemindersAlarmManagerType {
	
	SET, WINDOW, ALARMCLOCK, JOBSCHEDULER, SETEXACTANDIDLE;

}
