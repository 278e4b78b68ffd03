/*
 * Adds a single preSave hook to primary-keyed types.
 */
package com.prilelia.desktop.model.db;

public interface EntityWithPkPreSave extends PrimaryKeyed {

	void preSave();

}
