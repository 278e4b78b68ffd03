/*
 * TimerTask that runs its Runnable only while the weak reference still resolves; once the Runnable
 * has been collected, firing does nothing.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

final class WeakRunnableTask extends TimerTask {

    private WeakReference ref;

    WeakRunnableTask(WeakReference ref) {
        this.ref = ref;
    }

    @Override
    public final void run() {
        Runnable runtask = (Runnable)this.ref.get();
        if (runtask != null) {
            runtask.run();
        }
    }
}
