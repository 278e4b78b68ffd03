package com.prilelia.desktop.persistency;

public enum PropertyUtils$EmailListDesign {
	
	DEFAULT, COMPACT, NARROW,
	
	;

}
