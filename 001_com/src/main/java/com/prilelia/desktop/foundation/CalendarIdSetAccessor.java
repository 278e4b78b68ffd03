package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

/**
 * Reads calendar ids from a set and stores changes under a property key.
 */
final class CalendarIdSetAccessor implements IntegerSetHolder {

	private String key;

	private Set ids;

	/**
	 * Creates a new {@link CalendarIdSetAccessor}.
	 * 
	 * @param ids
	 * @param string
	 */
	CalendarIdSetAccessor(Set ids, String string) {
		this.ids = ids;
		this.key = string;
	}

	@Override
	public Set<Integer> getIds() {
		return ids;
	}

	@Override
	public void setIds(Set<Integer> set) {
		// The key is persisted first and then the held set is replaced; the given set is kept as
		// is, not copied.
		PropertyUtils.setIntegerSetProperty(key, set);
		this.ids = set;
	}
}
