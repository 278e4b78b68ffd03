/*
 * Generic version of the strong-and-weak listener pattern. Subclasses define dispatch for one
 * listener and argument. notifyAll(T2) overloads Object.notifyAll() and delivers the argument
 * first to every strong listener, then to every live weak one. Both public synchronized sets are
 * filled directly by callers. Each set is copied under its own lock and dispatch runs outside the
 * lock. Collected weak references are removed during the copy.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Dispatches events with a reference to each listener in a set.
 *
 * T: listener type
 * T2: Value type to be passed on
 */
public abstract class SetDispatcher<T, T2> {
    public final Set<T> strongItems = Collections.synchronizedSet(new HashSet());
    public final Set<WeakReference<T>> weakItems = Collections.synchronizedSet(new HashSet());

    protected abstract void dispatch(T listener, T2 arg);

    public final void notifyAll(T2 arg) {
        List strongCopied = null;
        synchronized (this.strongItems) {
            strongCopied = new ArrayList(this.strongItems);
        }
        for (Object listener : strongCopied) {
            dispatch((T) listener, arg);
        }
        List<T> fromWeakRefs = new ArrayList();
        synchronized (this.weakItems) {
            Iterator<WeakReference<T>> iter = this.weakItems.iterator();
            while (iter.hasNext()) {
                WeakReference<T> weakRef = iter.next();
                T fromRef = weakRef.get();
                if (fromRef != null) {
                    fromWeakRefs.add(fromRef);
                } else {
                    iter.remove();
                }
            }
        }
        for (T listener : fromWeakRefs) {
            dispatch(listener, arg);
        }
    }
}
