package com.prilelia.desktop.foundation;

/**
 * The kind of a text block.
 */
public enum Utils$TextBlock$Type {
	WEB,
	EMAIL,
	PHONE
}
