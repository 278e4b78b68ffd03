package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Notifies observers about data changes.
 */
public final class ChangeNotifier {

    /**
     * List of observers to notify about changes
     */
    public final Set<ChangeObserver> listeners = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * Calls all change observers.
     */
    public final void notifyChanged() {
    	ArrayList<ChangeObserver> listeners2;
    	
    	// The set is copied under its own lock, which iterating a synchronizedSet requires.
    	// Observers then run without the lock, and any observer added meanwhile is first called on
    	// the next notification.
    	synchronized (listeners) {
    		listeners2 = new ArrayList<>(listeners);
    	}

    	for (ChangeObserver l : listeners2) {
    		l.changed();
    	}
    }

    /**
     * Adds a change observer to the list of observers.
     * 
     * @param listener
     */
	public final void addListener(final ChangeObserver listener) {
		listeners.add(listener);
	}
    
}
