/*
 * Maps the gd:originalEvent element, which names by id and href the recurring event an exception
 * belongs to, along with its time.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

public class OriginalEvent {

	/**
	 * id.
	 */
	@Key("@id")
	public String id;
	
	/**
	 * href.
	 */
	@Key("@href")
	public String href;
	
	/**
	 * when.
	 */
	@Key("gd:when")
	public EventTimes when;
}
