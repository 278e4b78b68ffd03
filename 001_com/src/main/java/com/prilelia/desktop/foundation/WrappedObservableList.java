/*
 * Presents a plain List as an ObservableList. Reads go straight to the backing list, while add,
 * set and remove pass through ModifiableObservableListBase, which reports each change to
 * listeners. Changes made directly on the backing list are not reported.
 */
package com.prilelia.desktop.foundation;

import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * Wraps a list as an ObservableList.
 */
public class WrappedObservableList<T> extends ModifiableObservableListBase<T> {

	private List<T> backingList;
	
	public WrappedObservableList(List<T> backingList) {
		this.backingList = backingList;
	}

	@Override
	public T get(int index) {
		return backingList.get(index);
	}

	@Override
	public int size() {
		return backingList.size();
	}

	@Override
	protected void doAdd(int index, T element) {
		backingList.add(index, element);
	}

	@Override
	protected T doSet(int index, T element) {
		return backingList.set(index, element);
	}

	@Override
	protected T doRemove(int index) {
		return backingList.remove(index);
	}

}
