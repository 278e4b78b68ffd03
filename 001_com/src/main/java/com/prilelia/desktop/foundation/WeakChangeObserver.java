package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;

/**
 * Forwards {@link #changed} to a weakly referenced observer.
 */
public final class WeakChangeObserver implements ChangeObserver {

	private WeakReference<ChangeObserver2> ref;

	/**
	 * Creates a new wrapper.
	 * 
	 * @param ref
	 */
	public WeakChangeObserver(ChangeObserver2 ref) {
		super();
		
		this.ref = new WeakReference<>(ref);
	}

	@Override
	public void changed() {
		// The reference is read into a local once, so it cannot be cleared between the null check
		// and the call.
		ChangeObserver2 o = ref.get();
		
		if (o != null) {
			o.changed();
		}
	}
	
}
