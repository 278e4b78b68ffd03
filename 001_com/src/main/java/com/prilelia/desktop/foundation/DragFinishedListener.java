package com.prilelia.desktop.foundation;

/**
 * Notified when a drag has finished.
 */
public interface DragFinishedListener {

	/**
	 * Single-method callback, so it can be implemented by a lambda.
	 */
	void dragFinished();

}
