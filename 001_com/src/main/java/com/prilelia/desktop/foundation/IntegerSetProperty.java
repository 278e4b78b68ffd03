/*
 * IntegerSetHolder backed by a named setting. getIds returns the held set itself. setIds first
 * saves the new set through PropertyUtils under propertyName and only then replaces the in-memory
 * set.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Set;

final class IntegerSetProperty implements IntegerSetHolder {

    private String propertyName;
    private Set set;

    IntegerSetProperty(Set set, String propertyName) {
        this.set = set;
        this.propertyName = propertyName;
    }

    @Override
    public final Set<Integer> getIds() {
        return this.set;
    }

    @Override
    public final void setIds(Set<Integer> ids) {
        PropertyUtils.setIntegerSetProperty(this.propertyName, ids);
        this.set = ids;
    }
}
