/*
 * Single-method callback interface; hasLoaded takes no arguments and returns nothing.
 */
package com.prilelia.desktop.persistency;

public interface LoadListener {

	public void hasLoaded();

}
