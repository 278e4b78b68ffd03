package com.prilelia.desktop.foundation;

import java.io.IOException;

/**
 * The call did not succeed because it was not authorized.
 */
public final class NotAuthorizedException extends IOException {
	
	/**
	 * Returns fixed text; getMessage is not overridden and stays null.
	 */
	@Override
	public String getLocalizedMessage() {
		return "Not authorized.";
	}

}
