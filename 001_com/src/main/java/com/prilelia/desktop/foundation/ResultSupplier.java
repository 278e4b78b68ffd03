package com.prilelia.desktop.foundation;

/**
 * Represents a supplier with result.
 * @param <T> the result type
 */
public interface ResultSupplier<T> {
    /**
     * Called to compute and return the result of type T.
     */
    T computeResult();
}
