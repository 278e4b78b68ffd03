package com.prilelia.desktop.foundation;

import java.io.IOException;

import unnamed.PrileLiaHelper;

/**
 * A bad request; the message is logged on creation.
 */
public final class BadRequestException extends IOException{

	/**
	 * Creates a new {@link BadRequestException}.
	 * 
	 * @param message
	 */
	public BadRequestException(String message) {
		super(message);
		
		PrileLiaHelper.printInfo("BadRequestException: " + message);
	}
	
	

}
