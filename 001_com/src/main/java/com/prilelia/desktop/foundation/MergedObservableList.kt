package com.prilelia.desktop.foundation

import javafx.application.Platform
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.ObservableListBase

/**
 * Read-only list that shows the items of several source lists one after the other and follows their changes.
 *
 * @param onFxThread whether the merged content is updated on the JavaFX thread (for lists shown in the UI whose
 * sources change on other threads)
 */
class MergedObservableList<T>(private val onFxThread: Boolean) : ObservableListBase<T>() {
    private val sourceLists = mutableListOf<ObservableList<out T>>()
    private var mergedItems: List<T> = emptyList()
    private val sourceListener = ListChangeListener<T> { refresh() }

    override fun get(index: Int): T = mergedItems[index]

    override val size: Int
        get() = mergedItems.size

    /**
     * Appends the items of the list and follows its changes.
     */
    @Synchronized
    fun addList(list: ObservableList<out T>) {
        sourceLists.add(list)
        list.addListener(sourceListener)
        refresh()
    }

    /**
     * Replaces all source lists.
     */
    @Synchronized
    fun setSourceLists(lists: List<ObservableList<out T>>) {
        for (list in sourceLists) {
            list.removeListener(sourceListener)
        }
        sourceLists.clear()
        for (list in lists) {
            sourceLists.add(list)
            list.addListener(sourceListener)
        }
        if (sourceLists.isEmpty()) {
            run(ResetAction(this))
        } else {
            refresh()
        }
    }

    /**
     * Empties the merged content.
     */
    internal fun reset() {
        if (mergedItems.isNotEmpty()) {
            prepareRefresh(this)
            setMergedItems(this, emptyList<T>())
        }
    }

    @Synchronized
    private fun refresh() {
        run(ObservableMergeRefresh(this, sourceLists.toList()))
    }

    private fun run(action: () -> Unit) {
        if (onFxThread && !Platform.isFxApplicationThread()) {
            Platform.runLater(action)
        } else {
            action()
        }
    }

    private fun replaceItems(items: List<T>) {
        val removed = mergedItems
        mergedItems = items
        if (removed.isNotEmpty()) {
            nextRemove(0, removed)
        }
        if (items.isNotEmpty()) {
            nextAdd(0, items.size)
        }
        endChange()
    }

    companion object {
        /**
         * Starts the change that replaces the merged items.
         */
        @JvmStatic
        fun prepareRefresh(list: MergedObservableList<*>) {
            list.beginChange()
        }

        /**
         * Replaces the merged items and ends the change started by [prepareRefresh].
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun setMergedItems(list: MergedObservableList<*>, items: List<*>) {
            (list as MergedObservableList<Any?>).replaceItems(items as List<Any?>)
        }
    }
}
