/*
 * A callback with no arguments, invoked by ChangeNotifier for each registered observer.
 */
package com.prilelia.desktop.foundation;

public interface ChangeObserver {

	void changed();

}
