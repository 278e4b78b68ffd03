package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

/**
 * An XML element with a valueString attribute.
 *
 */
public class ValueStringObj {

	/**
	 * The value.
	 */
	@Key("@valueString")
	public String value;

	/**
	 * Creates a new value object.
	 */
	public ValueStringObj() {
		// Maps the valueString attribute, whereas ValueObj maps value. The no-argument constructor
		// lets the parser create instances.
		super();
	}

	/**
	 * Creates a new value object.
	 * @param value value
	 */
	public ValueStringObj(String value) {
		super();
		this.value = value;
	}

}
