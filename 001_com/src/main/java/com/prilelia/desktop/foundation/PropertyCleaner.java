/*
 * Runnable that deletes from the database each DbProperty in the given list whose name is not in
 * keptNames. List.contains matches names by equals and scans keptNames once per property. This
 * code removes no entries from either list.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.DbProperty;
import com.prilelia.desktop.persistency.Database;

import java.util.Iterator;
import java.util.List;

final class PropertyCleaner implements Runnable {

    private List dbProperties;
    private List keptNames;

    PropertyCleaner(List dbProperties, List keptNames) {
        this.dbProperties = dbProperties;
        this.keptNames = keptNames;
    }

    @Override
    public final void run() {
        Iterator iterator = dbProperties.iterator();
        while (iterator.hasNext()) {
            DbProperty property = (DbProperty) iterator.next();
            if (!keptNames.contains(property.getName())) {
                Database.getInstance().deleteEntity(property);
            }
        }
    }
}
