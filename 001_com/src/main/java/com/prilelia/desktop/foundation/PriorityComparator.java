/*
 * Orders runnables by priority: null comes before any runnable, and any runnable that is not a
 * PrioritizedFuture counts as priority 0.
 */
package com.prilelia.desktop.foundation;

import java.util.Comparator;

/**
 * {@link Comparator} that orders runnables by their priority; null comes first.
 */
public final class PriorityComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		Runnable r1 = (Runnable) o1;
		Runnable r2 = (Runnable) o2;

		if (r1 == null && r2 == null) {
			return 0;
		} else if (r1 == null) {
			return -1;
		} else if (r2 == null) {
			return 1;
		}
		
		int p1 = 0;
		int p2 = 0;

		if (r1 instanceof PrioritizedFuture) {
			p1 = ((PrioritizedFuture)r1).priority;
		}
		
		if (r2 instanceof PrioritizedFuture) {
			p2 = ((PrioritizedFuture)r2).priority;
		}
		
		// Ascending order: for priorities 5 and 2 the result is positive, so the runnable with
		// priority 2 comes first.
		return Integer.compare(p1, p2);
	}

}
