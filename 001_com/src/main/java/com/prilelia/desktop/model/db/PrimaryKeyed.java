package com.prilelia.desktop.model.db;

/**
 * Objects that have a primary key.
 */
public interface PrimaryKeyed {
	
	/**
	 * Integer key; AccountManager.getAccount finds accounts by this value.
	 */
	int getPk();
	void setPk(int pk);

}
