package com.prilelia.desktop.foundation;

/**
 * Used by {@link ListenerRegistry}.
 */
public interface ValueListener<T> {
    
    /**
     * Varargs, so a call with no items passes an empty array.
     */
    void changed(T... items);

}
