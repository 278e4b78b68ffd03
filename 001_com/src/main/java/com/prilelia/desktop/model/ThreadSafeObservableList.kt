package com.prilelia.desktop.model

import com.prilelia.desktop.foundation.DialogUtils
import com.sun.javafx.collections.NonIterableChange.GenericAddRemoveChange
import com.sun.javafx.collections.NonIterableChange.SimpleAddChange
import javafx.beans.InvalidationListener
import javafx.beans.Observable
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList

class ThreadSafeObservableList<T>(private val delegate: ObservableList<T>): ObservableList<T> by delegate {

    override fun addListener(listener: ListChangeListener<in T>?) {
        if (listener != null) {
            delegate.addListener(ListChangeListener { change ->
                forwardListChange(listener, change);
            });
        }
    }

    override fun addListener(listener: InvalidationListener?) {
        if (listener != null) {
            delegate.addListener(InvalidationListener { change ->
                dispatchInvalidated(listener, change);
            });
        }
    }

    private fun dispatchListChange(
            wasAdded: Boolean,
            listener: ListChangeListener<in T>,
            from: Int,
            to: Int,
            wasRemoved: Boolean,
            removed: List<T>?
    ) {
        if (wasAdded) {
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
        while (change.next()) {
            val from = change.from;
            val to = change.to;
            val wasAdded = change.wasAdded();
            val wasRemoved = change.wasRemoved();

            if (wasAdded) {
                change.addedSubList;
            }
            val removed = if (wasRemoved) { change.removed } else { null };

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
