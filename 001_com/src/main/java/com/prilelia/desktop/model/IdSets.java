package com.prilelia.desktop.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A class that remembers IDs in 2 separate sets.
 */
public final class IdSets {

	/**
	 * Selected ID's.
	 */
	public Set<Integer> selectedIds = new HashSet<Integer>();
	/**
	 * Expanded ID's.
	 */
	public Set<Integer> expandedIds = new HashSet<Integer>();

}
