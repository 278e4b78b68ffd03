package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * For notifying listeners about changes of generic items.
 */
public final class ListenerRegistry<T> {

    /**
     * Strongly-referenced listeners.
     */
    private final Set<ValueListener<T>> strongListeners = Collections.synchronizedSet(new HashSet<>());

    /**
     * Weakly-referenced listeners.
     */
    private final Set<WeakReference<ValueListener<T>>> weakListeners = Collections.synchronizedSet(new HashSet<>());

    /**
     * Adds a strongly-referenced listener.
     *
     * @param listener
     */
    public final void addListener(ValueListener<T> listener) {
        strongListeners.add(listener);
    }

    /**
     * Adds a weakly-referenced listener.
     * 
     * @param listener
     */
    public final void addWeakListener(ValueListener<T> listener) {
    	// WeakReference compares by identity, so the set cannot detect duplicates by itself;
    	// removing the old entry first keeps one weak entry per listener.
    	removeListener(listener);
    	
    	weakListeners.add(new WeakReference<>(listener));
    }

	/**
	 * Removes a weakly-referenced listener.
	 * 
	 * @param listener
	 */
	public final void removeListener(final ValueListener<T> listener) {
		// Iterating a synchronized set requires holding its lock. Matching is by identity, and
		// only weak entries are searched.
		synchronized (weakListeners) {
			for (final Iterator<WeakReference<ValueListener<T>>> it = weakListeners.iterator(); it.hasNext(); ) {
		    	final WeakReference<ValueListener<T>> ref = it.next();
		    	
		    	if (ref.get() == listener) {
		    		it.remove();
		    	}
			}
		}
	}
    
	/**
	 * Notifies all listeners about the changed items. May be
	 * called concurrently.
	 * 
	 * @param items
	 */
	public final void fireChanged(final T... items) {
		final Set<ValueListener<T>> strongCopy;

		// Listeners are called on copies, outside the locks, so they may add or remove listeners
		// while they are being notified.
		synchronized (strongListeners) {
			strongCopy = new HashSet<>(strongListeners);
		}

		for (final ValueListener<T> l : strongCopy) {
			l.changed(items);
		}
		
		final Iterator<WeakReference<ValueListener<T>>> it;

		synchronized (weakListeners) {
			it = new ArrayList<>(weakListeners).iterator();
		}

		while (it.hasNext()) {
	    	final WeakReference<ValueListener<T>> ref = it.next();
	    	
	    	final ValueListener<T> listener = ref.get();
	    	
	    	if (listener != null) {
	    		listener.changed(items);
	    	} else {
	    		// Cleared references are removed here, lazily, while firing.
	    		weakListeners.remove(ref);
	    	}
		}

	}

}
