/*
 * TimerTask created by Debouncer for one delayed run. It runs the debouncer's current pendingTask
 * only if lastRun still equals the date captured when the task was scheduled. In the finally block
 * it always removes its marker from running while holding the debouncer's lock.
 */
package com.prilelia.desktop.foundation;

import java.util.Date;
import java.util.TimerTask;

final class DebounceTask extends TimerTask {

    private Debouncer owner;
    private Date expected;
    private Date marker;

    DebounceTask(Debouncer owner, Date lastRun, Date marker) {
        this.owner = owner;
        this.expected = lastRun;
        this.marker = marker;
    }

    public final void run() {
        try {
            if (isCurrent(expected)) {
                owner.pendingTask.run();
                // lastRun is checked again because a debounce call made while the pending task
                // runs can move it; in that case the follow-up is skipped.
                if (isCurrent(this.expected) && this.owner.followUpTask != null) {
                    this.owner.followUpTask.run();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            synchronized (this.owner) {
                this.owner.running.remove(marker);
            }
        }
    }

    private boolean isCurrent(Date date) {
        return owner.lastRun.equals(date);
    }
}
