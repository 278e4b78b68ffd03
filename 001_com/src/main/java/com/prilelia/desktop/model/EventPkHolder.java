/*
 * Anything that can report the event key it refers to.
 */
package com.prilelia.desktop.model;

public interface EventPkHolder {
    public String getEventPk();
}
