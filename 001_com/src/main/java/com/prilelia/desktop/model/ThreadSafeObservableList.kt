/*
 * Wraps an ObservableList and passes every list operation straight to it. Change and invalidation
 * events are re-delivered to listeners through DialogUtils.runOnFxThread. Each registration stores
 * a fresh wrapper under the original listener, and removal takes off the most recently added
 * wrapper, so a listener added twice needs two removals.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.foundation.DialogUtils
import com.sun.javafx.collections.NonIterableChange.GenericAddRemoveChange
import com.sun.javafx.collections.NonIterableChange.SimpleAddChange
import javafx.beans.InvalidationListener
import javafx.beans.Observable
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList

class ThreadSafeObservableList<T>(private val delegate: ObservableList<T>): ObservableList<T> by delegate {

    private val listChangeWrappers = HashMap<ListChangeListener<in T>, MutableList<ListChangeListener<T>>>()
    private val invalidationWrappers = HashMap<InvalidationListener, MutableList<InvalidationListener>>()

    override fun addListener(listener: ListChangeListener<in T>?) {
        if (listener != null) {
            val wrapper = ListChangeListener<T> { change ->
                forwardListChange(listener, change);
            };
            listChangeWrappers.getOrPut(listener) { mutableListOf() }.add(wrapper);
            delegate.addListener(wrapper);
        }
    }

    override fun removeListener(listener: ListChangeListener<in T>?) {
        if (listener == null) return;
        val wrappers = listChangeWrappers[listener] ?: return;
        // Wrappers come off last-in first-out; the map entry is removed once the listener's last
        // wrapper is gone.
        delegate.removeListener(wrappers.removeAt(wrappers.size - 1));
        if (wrappers.isEmpty()) listChangeWrappers.remove(listener);
    }

    override fun addListener(listener: InvalidationListener?) {
        if (listener != null) {
            // The delegate calls this wrapper with itself as the observable, so invalidation
            // listeners receive the delegate, not this wrapper.
            val wrapper = InvalidationListener { change ->
                dispatchInvalidated(listener, change);
            };
            invalidationWrappers.getOrPut(listener) { mutableListOf() }.add(wrapper);
            delegate.addListener(wrapper);
        }
    }

    override fun removeListener(listener: InvalidationListener?) {
        if (listener == null) return;
        val wrappers = invalidationWrappers[listener] ?: return;
        delegate.removeListener(wrappers.removeAt(wrappers.size - 1));
        if (wrappers.isEmpty()) invalidationWrappers.remove(listener);
    }

    private fun dispatchListChange(
            wasAdded: Boolean,
            listener: ListChangeListener<in T>,
            from: Int,
            to: Int,
            wasRemoved: Boolean,
            removed: List<T>?
    ) {
        // A pure add becomes a SimpleAddChange. Any change with removals becomes one
        // GenericAddRemoveChange, including a replace such as set(2, x) with from 2, to 3 and
        // removed [old]. Both report this wrapper as their source.
        if (wasAdded && !wasRemoved) {
            // Add change
            listener.onChanged(SimpleAddChange(from, to, this));
        }
        if (wasRemoved) {
            // Remove or updated
            listener.onChanged(
                    GenericAddRemoveChange(
                            from,
                            to,
                            removed!!,
                            this
                    )
            );
        }
    }

    private fun forwardListChange(
            listener: ListChangeListener<in T>,
            change: ListChangeListener.Change<out T>
    ) {
        // Values are copied out of the Change before posting, because the deferred block would
        // otherwise read whatever sub-change next() has moved to by then.
        while (change.next()) {
            val from = change.from;
            val to = change.to;
            val wasAdded = change.wasAdded();
            val wasRemoved = change.wasRemoved();

            if (wasAdded) {
                change.addedSubList;
            }
            val removed = if (wasRemoved) { change.removed } else { null };

            // Sub-changes that neither add nor remove, such as permutations and updates, are not
            // forwarded.
            if (wasAdded || wasRemoved) {
                DialogUtils.runOnFxThread {
                    dispatchListChange(wasAdded, listener, from, to, wasRemoved, removed);
                }
            }
        }
    }

    private fun invokeInvalidated(listener: InvalidationListener, observable: Observable) {
        listener.invalidated(observable);
    }

    private fun dispatchInvalidated(
            listener: InvalidationListener,
            observable: Observable
    ) {
        DialogUtils.runOnFxThread {
            invokeInvalidated(listener, observable);
        }
    }

}
