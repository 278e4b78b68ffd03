/*
 * Entry for a quick-add insert: content holds the text, and quickadd is the gCal:quickadd flag
 * element.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

/**
 * The quick add entry.
 */
public class QuickAddEntry extends Entry {

	/**
	 * content.
	 */
	@Key
	public String content;
	
	/**
	 * quickadd.
	 */
	@Key("gCal:quickadd")
	public ValueObj quickadd;
	
	@Override
	public Entry executeInsert(HttpTransport transport, GenericUrl url) {
		// Entry.executeInsert parses the reply as getClass(), so the result is a QuickAddEntry.
		return super.executeInsert(transport, url);
	}
}
