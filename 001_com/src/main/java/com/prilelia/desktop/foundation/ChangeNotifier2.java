/*
 * Calls changed() on observers kept in two synchronized HashSets, one holding them strongly and
 * one through weak references that leave them collectable. notifyListeners copies each set while
 * holding its lock and then calls the observers outside the lock. Because of this, an observer may
 * add or remove listeners during its callback. Strong observers are notified before weak ones.
 * Weak references whose target has been collected are removed while the weak set is copied.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Notifies strongly and weakly referenced observers of a change.
 */
public class ChangeNotifier2 {

    private final Set<ChangeObserver2> listeners = Collections.synchronizedSet(new HashSet<ChangeObserver2>());

    /**
     * WeakReference does not override equals, so each wrapper is a distinct entry. Calling
     * addWeakListener twice with one observer notifies it twice.
     */
    private final Set<WeakReference<ChangeObserver2>> weakListeners = Collections.synchronizedSet(new HashSet<WeakReference<ChangeObserver2>>());

    public final void addListener(ChangeObserver2 listener) {
        this.listeners.add(listener);
    }

    public final void addWeakReference(WeakReference<ChangeObserver2> weakListener) {
        this.weakListeners.add(weakListener);
    }

    public final void addWeakListener(ChangeObserver2 listener) {
        this.weakListeners.add(new WeakReference(listener));
    }

    public final void removeListener(ChangeObserver2 listener) {
        this.listeners.remove(listener);
        // Compares each wrapper's referent by identity, so every wrapper of this observer is
        // removed, including wrappers passed in through addWeakReference.
        this.weakListeners.removeIf(le->{
            if (le.get() == listener) return true;
            return false;
        });
    }

    public void notifyListeners() {
        ArrayList<ChangeObserver2> instances = null;
        synchronized (this.listeners) {
            instances = new ArrayList(this.listeners);
        }
        for (ChangeObserver2 observer2 : instances) {
            observer2.changed();
        }
        ArrayList<ChangeObserver2> strongInstancesOfWeaks = new ArrayList();
        synchronized (this.weakListeners) {
            Iterator<WeakReference<ChangeObserver2>> iter = this.weakListeners.iterator();
            while (iter.hasNext()) {
                WeakReference<ChangeObserver2> weakref = iter.next();
                ChangeObserver2 instance = weakref.get();
                if (instance != null) {
                    strongInstancesOfWeaks.add(instance);
                } else {
                    iter.remove();
                }
            }
        }
        for (ChangeObserver2 changeRef : strongInstancesOfWeaks) {
            changeRef.changed();
        }
    }
}
