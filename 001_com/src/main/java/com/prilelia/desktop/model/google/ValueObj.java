package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

/**
 * An XML element with a value attribute.
 *
 */
public class ValueObj {

	/**
	 * The value.
	 */
	@Key("@value")
	public String value;

	/**
	 * Creates a new value object.
	 */
	public ValueObj() {
		super();
	}

	/**
	 * Creates a new value object.
	 * @param value value
	 */
	public ValueObj(String value) {
		super();
		this.value = value;
	}

	/**
	 * Creates a new value object.
	 * @param value value
	 */
	public ValueObj(boolean value) {
		super();
		// Writes lowercase true or false, the only form isTrue() accepts.
		this.value = value?"true": "false";
	}
	
	/**
	 * @return Is the value true?
	 */
	public boolean isTrue() {
		// A null value, or any other spelling such as "TRUE", reads as false.
		if (value!=null && value.equals("true"))
			return true;
		else
			return false;
	}
	
}
