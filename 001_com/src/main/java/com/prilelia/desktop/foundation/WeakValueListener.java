package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;

/**
 * {@link ValueListener} that is weakly referenced.
 */
public final class WeakValueListener<T> implements ValueListener<T> {

	/**
	 * The weak reference.
	 */
	private WeakReference<ValueListener<T>> ref;
	
	/**
	 * Creates a new weakly referenced {@link ValueListener}.
	 * 
	 * @param ref
	 */
	public WeakValueListener(ValueListener<T> ref) {
		super();
		this.ref = new WeakReference<>(ref);
	}

	/**
	 * Calls the referenced listener if still existing.
	 */
	@Override
	public void changed(T... items) {
		// Once the listener has been collected, calls do nothing, but this wrapper stays wherever
		// it was registered.
		ValueListener<T> l = ref.get();
		
		if (l != null) {
			l.changed(items);
		}
	}

}
