package com.prilelia.desktop.persistency;

public enum PropertyUtils$EditListDefaultAlldayList {

	DEFAULT, ALWAYS_ALL_DAY, ALWAYS_TIMED,

}
