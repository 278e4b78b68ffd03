/*
 * Holds the application name as a shared, non-final public static string.
 */
package com.prilelia.desktop.persistency;

public final class AppConstants {

	public static String appName = "calengoodesktop";

	
}
