package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

/**
 * An {@link SimpleObjectProperty} that fires the change also if the same value was set.
 */
public final class NotifyingObjectProperty<T> extends SimpleObjectProperty<T> {

	/**
	 * Creates a new {@link NotifyingObjectProperty}.
	 */
	public NotifyingObjectProperty() {
		super();
	}

	/**
	 * Creates a new {@link NotifyingObjectProperty}.
	 * 
	 * @param initialValue
	 */
	public NotifyingObjectProperty(T initialValue) {
		super(initialValue);
	}
	
	private void fireListeners() {
		for (ChangeListener<? super T> l : new ArrayList<>(listeners)) {
			l.changed(this, getValue(), getValue());
		}
	}
	
	/**
	 * Mirrors the registered change listeners so fireListeners can call them directly;
	 * invalidation listeners are not included.
	 */
	private List<ChangeListener<? super T>> listeners = new ArrayList<>();
	
	@Override
	public void addListener(ChangeListener<? super T> listener) {
		super.addListener(listener);
		listeners.add(listener);
	}
	
	@Override
	public void removeListener(ChangeListener<? super T> listener) {
		super.removeListener(listener);
		listeners.remove(listener);
	}
	
	@Override
	public void set(T newValue) {
		// For an equal non-null value, the stored instance is kept and change listeners receive
		// the same object as both old and new value. A null value always goes through super.set.
		if (newValue == null || !newValue.equals(get())) {
			super.set(newValue);
		} else {
			// The same value is set - only fire listeners
			fireListeners();
		}
	}

	@Override
	public void setValue(T v) {
		if (v == null || !v.equals(getValue())) {
			super.setValue(v);
		} else {
			// The same value is set - only fire listeners
			fireListeners();
		}
	}
	
}
