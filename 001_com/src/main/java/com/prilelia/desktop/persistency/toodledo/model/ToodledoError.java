/*
 * Plain data holder for an error payload: a numeric code, a description and a list of status and
 * message entries.
 */
package com.prilelia.desktop.persistency.toodledo.model;

import java.util.List;

public class ToodledoError {

	public int errorCode;
	public String errorDesc;
	public List<Errors> errors;

	public static class Errors {

		public int status;
		public String message;
	}
}
