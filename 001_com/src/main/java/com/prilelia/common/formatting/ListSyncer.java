/*
 * Reconciles a list of incoming items against existing ones and reports each outcome through
 * callbacks. The first syncLists works on a copy of the existing list, pairs each incoming item
 * with the first remaining element that matches it, and reports an update or an add. Existing
 * elements left unpaired are reported as removed at the end. The second overload adapts a
 * SyncListener to that callback, putting the existing object first in its arguments. For example,
 * with existing [A, B] and new [a, c] where only a matches A, the calls are updated(a, A),
 * added(c), removed(B).
 */
package com.prilelia.common.formatting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ListSyncer {
    static {
        new HashMap<>();
    }

    public ListSyncer() {
    }

    public static <T1, T2> void syncLists(List<T1> toBeSynced, List<T2> existingItems, ListSyncCallback<T1, T2> callback) {
        List<T2> workList;
        if(existingItems != null) {
            // Matched elements are removed from this copy, so the caller's list is left as it was
            // and each existing element can pair with at most one incoming item.
            workList = new ArrayList<>(existingItems);
        } else {
            // A null existing list counts as empty, so every incoming item is reported as added.
            workList = new ArrayList<>();
        }

        // A null incoming list skips matching, so every existing element is reported as removed.
        if(toBeSynced != null) {
            Iterator<T1> syncIterator = toBeSynced.iterator();

            while(syncIterator.hasNext()) {
                boolean found = false;
                T1 item = syncIterator.next();
                Iterator<T2> existingIterator = workList.iterator();

                while(existingIterator.hasNext()) {
                    T2 existing = existingIterator.next();
                    if(callback.matches(item, existing)) {
                        found = true;
                        workList.remove(existing);
                        callback.onUpdated(item, existing);
                        // Leaving the inner loop right after removing from workList keeps its
                        // iterator from being advanced over a modified list.
                        break;
                    }
                }

                if(!found) {
                    callback.onAdded(item);
                }
            }
        }

        Iterator<T2> remainingIterator = workList.iterator();

        while(remainingIterator.hasNext()) {
            T2 remaining = remainingIterator.next();
            callback.onRemoved(remaining);
        }

    }

    /**
     * Syncs the existing items with the new ones, telling the listener what was added, updated and deleted.
     */
    public static <E, N> void syncLists(List<N> newItems, List<E> existingItems, SyncListener<E, N> listener) {
        syncLists(newItems, existingItems, new ListSyncCallback<N, E>() {
            public void onAdded(N item) { listener.added(item); }
            // The listener's boolean result is discarded here.
            public void onUpdated(N item, E existing) { listener.updated(existing, item); }
            public void onRemoved(E existing) { listener.deleted(existing); }
            public boolean matches(N item, E existing) { return listener.isIdentical(existing, item); }
        });
    }

    /**
     * What a sync of existing items (E) with new ones (N) reports.
     */
    public interface SyncListener<E, N> {
        boolean isIdentical(E existingObject, N newObject);

        void deleted(E existingObject);

        /** @return whether the existing object changed */
        boolean updated(E existingObject, N newObject);

        void added(N newObject);
    }
}
