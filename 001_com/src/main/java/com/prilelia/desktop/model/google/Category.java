package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

/**
 * The category of the new event (calendar entry kind).
 */
public class Category {
	/**
	 * scheme.
	 */
	@Key("@scheme")
	public String scheme;
	
	/**
	 * term.
	 */
	@Key("@term")
	public String term;
}
