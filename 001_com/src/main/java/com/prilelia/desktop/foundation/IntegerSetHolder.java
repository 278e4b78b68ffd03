/*
 * Getter and setter for a set of integer IDs.
 */
package com.prilelia.desktop.foundation;

import java.util.Set;

public interface IntegerSetHolder {

    Set<Integer> getIds();
    void setIds(Set<Integer> ids);

}
