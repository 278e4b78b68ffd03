/*
 * Combines repeated calls into delayed runs on one java.util.Timer. Each debounce call stores the
 * latest task and follow-up, and DebounceTask reads them only when it fires, so a call that
 * schedules nothing still changes what will run. lastRun marks the accepted call that the live
 * task belongs to. running lists the markers of scheduled or in-progress runs.
 */
package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Debouncer {

    Date lastRun = new Date(0L);
    private long delayMillis;
    private boolean forced;
    private boolean runImmediately;
    private TimerTask scheduledTask;
    private Object scheduledMarker;
    Runnable pendingTask;
    @Nullable
    Runnable followUpTask;
    List<Object> running = Collections.synchronizedList(new ArrayList());

    public Debouncer(long delay, boolean force) {
        this.delayMillis = delay;
        this.forced = force;
    }

    public Debouncer(long delay, boolean force, boolean immediate) {
        this.delayMillis = delay;
        this.forced = force;
        this.runImmediately = immediate;
    }

    private final Timer timer = new Timer();

    public final synchronized void debounce(@NotNull Runnable task, @Nullable Runnable then) {
        pendingTask = task;
        followUpTask = then;
        Date marker = new Date();
        // Immediate mode applies only when running is empty, meaning nothing is scheduled or
        // running. On this path the follow-up is never run.
        if (runImmediately && running.size() == 0) {
            // Nothing running: run right away on a new thread
            running.add(marker);
            this.lastRun = marker;
            Thread newThread = new Thread(()->{
                try {
                    task.run();
                }finally {
                    synchronized (this) {
                        running.remove(marker);
                    }
                }
            });
            newThread.start();
            return;
        }
        // Example with delay 500, not forced: a call at t=0 schedules a run at 500. A call at
        // t=200 only swaps the tasks. A call at t=600 schedules a new run. When forced is set,
        // every call reschedules.
        if (marker.getTime() - this.lastRun.getTime() > this.delayMillis || forced) {
            this.lastRun = marker;
        } else {
            if (lastRun.after(marker)) {
                this.lastRun = marker;
            }
            // Somebody else is already delayed.
            return;
        }
        Date lastRun = this.lastRun;
        running.add(marker);
        DebounceTask debounceTask = new DebounceTask(this, lastRun, marker);
        timer.schedule(debounceTask, delayMillis);
        // Only the newest task stays live: the older one is cancelled and its marker dropped, so
        // running does not keep a marker for a run that will never happen.
        if (scheduledTask != null) {
            scheduledTask.cancel();
            synchronized (this) {
                running.remove(scheduledMarker);
            }
            timer.purge();
        }
        scheduledTask = debounceTask;
        scheduledMarker = marker;
    }
}
