/*
 * Forwards each dispatched item and its start value to DialogUtils.runOnFxThread, whose callback
 * then calls the subclass's handle.
 */
package com.prilelia.desktop.foundation;

public abstract class AsyncConsumer<T, T2> extends SetDispatcher<T, T2> {

	@Override
	protected final void dispatch(T item, T2 start) {
		DialogUtils.runOnFxThread(() -> {
			handle(item, start);
		});
	}

	protected abstract void handle(T item, T2 start);

}
