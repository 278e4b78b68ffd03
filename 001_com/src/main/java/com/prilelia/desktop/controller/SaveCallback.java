package com.prilelia.desktop.controller;

/**
 * Called when a text is saved.
 */
public interface SaveCallback {
	/**
	 * The text was saved.
	 * 
	 * @param text The text.
	 */
	void onSave(String text);
}
