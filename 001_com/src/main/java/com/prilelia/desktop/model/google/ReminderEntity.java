/*
 * Maps a gd:reminder element: lead time in minutes and the delivery method, whose known values are
 * the constants.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

public class ReminderEntity {

	public final static String ALERT = "alert";
	public final static String SMS = "sms";
	public final static String EMAIL = "email";
	
	@Key("@minutes")
	public int minutes;
	
	@Key("@method")
	public String method;

}
