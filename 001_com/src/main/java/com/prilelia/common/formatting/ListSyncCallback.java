/*
 * Callback for ListSyncer: matches pairs a new item with an existing one; the on-methods receive
 * each add, update and removal.
 */
package com.prilelia.common.formatting;

import org.jetbrains.annotations.NotNull;

public interface ListSyncCallback<T1, T2> {
    void onAdded(@NotNull T1 item);

    void onUpdated(@NotNull T1 item, @NotNull T2 existing);

    void onRemoved(@NotNull T2 existing);

    boolean matches(@NotNull T1 item, @NotNull T2 existing);
}
