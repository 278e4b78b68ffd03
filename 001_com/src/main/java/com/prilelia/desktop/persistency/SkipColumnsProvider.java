package com.prilelia.desktop.persistency;

import java.util.TreeSet;

/**
 * Returns column names to leave out when saving; the TreeSet keeps them sorted and without
 * duplicates.
 */
public interface SkipColumnsProvider {
	
	/**
	 * Columns to skip when saving.
	 * @return Columns.
	 */
	TreeSet<String> getSkipColumnsOnSave();

}
