package com.prilelia.desktop.foundation;

/**
 * Consumes a result.
 */
public interface ResultCallback<T> {

    /**
     * Called when the result is available.
     *
     * @param result Calls with the result
     */
    public void finished(T result);

}
