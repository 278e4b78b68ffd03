/*
 * Callback with no arguments, called by ChangeNotifier2 on each notification.
 */
package com.prilelia.desktop.foundation;

public interface ChangeObserver2 {

    void changed();
}
