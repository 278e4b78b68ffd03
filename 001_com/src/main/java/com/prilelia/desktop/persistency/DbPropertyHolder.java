/*
 * Mutable wrapper around one DbProperty, whose public field callers can read or replace.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.DbProperty;

final class DbPropertyHolder {
    public DbProperty dbProperty;

    public DbPropertyHolder(DbProperty dbProperty) {
        this.dbProperty = dbProperty;
    }
}
