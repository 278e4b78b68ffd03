package com.prilelia.desktop.foundation;

import com.prilelia.common.http.HttpStatusException;

import unnamed.PrileLiaHelper;

/**
 * A bad request; the message is logged on creation.
 */
public final class BadRequestException extends HttpStatusException{

	/**
	 * Creates a new {@link BadRequestException}.
	 * 
	 * @param message
	 */
	public BadRequestException(String message) {
		// The status is always 400, and the message is logged at construction, even if the
		// exception is never thrown.
		super(message, 400);
		
		PrileLiaHelper.printInfo("BadRequestException: " + message);
	}
	
	

}
