package com.prilelia.desktop.persistency;

public enum PropertyUtils$EventColorFor {
	
	TITLE, BACKGROUND, COLORDOT;

}
