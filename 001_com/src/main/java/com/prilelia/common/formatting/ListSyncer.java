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
            workList = new ArrayList<>(existingItems);
        } else {
            workList = new ArrayList<>();
        }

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
}
