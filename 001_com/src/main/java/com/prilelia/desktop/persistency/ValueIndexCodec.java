package com.prilelia.desktop.persistency;

import org.jetbrains.annotations.Nullable;

/**
 * Maps between values and integer indices.
 *
 * @param <T> the value type
 */
public interface ValueIndexCodec<T> {

    /**
     * Returns the index of the given value.
     */
    int indexOf(@Nullable T value);

    /**
     * Returns the value at the given index, possibly {@code null}.
     */
    @Nullable
    T valueAt(int index);

}
