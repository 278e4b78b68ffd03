/*
 * Offers two scheduling paths. scheduleAt gives each owner its own Timer, holds both owner and
 * task only weakly, and cancels the owner's earlier timer on each call. scheduleDelayed runs keyed
 * tasks on one shared Timer, and scheduling the same key again cancels its pending task. cancelAll
 * stops both.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public final class TimerScheduler {

    private static final List<Timer> timers = Collections.synchronizedList(new ArrayList<Timer>());

    /**
     * Owners are held weakly so this map does not keep them alive. WeakReference keys compare by
     * identity, so scheduleAt scans the keys and compares referents with ==.
     */
    private static final Map<WeakReference<?>, Timer> timerByOwner = Collections.synchronizedMap(new HashMap<WeakReference<?>, Timer>());

    public static Timer scheduleAt(Object owner, Runnable weakTask, Date date) {
        Timer previousTimer = null;
        synchronized (TimerScheduler.timerByOwner) {
            for (WeakReference<?> weakOwner : TimerScheduler.timerByOwner.keySet()) {
                if (weakOwner.get() == owner) {
                    previousTimer = TimerScheduler.timerByOwner.get(weakOwner);
                    TimerScheduler.timerByOwner.remove(weakOwner);
                    break;
                }
            }
        }
        if (previousTimer != null) {
            previousTimer.cancel();
        }
        TimerScheduler.timers.remove(previousTimer);
        // The timer receives only a weak reference to the task, so the caller must keep the
        // Runnable reachable. If it is collected first, the timer fires and does nothing.
        WeakReference weakTaskReference = new WeakReference(weakTask);
        TimerTask weakRunnableTask = new WeakRunnableTask(weakTaskReference);
        Timer newTimer = new Timer();
        TimerScheduler.timers.add(newTimer);
        newTimer.schedule(weakRunnableTask, date);
        TimerScheduler.timerByOwner.put(new WeakReference<>(owner), newTimer);
        // Clean up timers where the key has gone away
        synchronized (TimerScheduler.timerByOwner) {
            // Removes entries whose owner has been collected and cancels their timers.
            Iterator<?> iterator = TimerScheduler.timerByOwner.keySet().iterator();
            while (iterator.hasNext()) {
                WeakReference<?> weakOwner = (WeakReference<?>)iterator.next();
                if (weakOwner.get() == null) {
                    Timer timerToRemove = TimerScheduler.timerByOwner.get(weakOwner);
                    timerToRemove.cancel();
                    TimerScheduler.timers.remove(timerToRemove);
                    iterator.remove();
                }
            }
        }
        return newTimer;
    }

    public static void cancelAll() {
        synchronized (timers) {
            for (Timer timer : timers) {
                timer.cancel();
            }
            timers.clear();
        }
        // After this call the shared scheduler accepts no new tasks, and Timer.schedule in
        // scheduleDelayed throws IllegalStateException.
        scheduler.cancel();
    }

    /**
     * Pending task per key on the shared timer; RunnableTimerTask removes its own entry after a
     * successful run.
     */
    static Map<Object, TimerTask> taskByKey = Collections.synchronizedMap(new HashMap<Object, TimerTask>());

    private static Timer scheduler = new Timer();
    public static void scheduleDelayed(@NotNull Object key, Runnable task, long delayInMs) {
        // Example: scheduleDelayed(k, a, 500) followed 100 ms later by scheduleDelayed(k, b, 500)
        // cancels a, so only b runs, 500 ms after the second call.
        TimerTask previousTask = taskByKey.remove(key);
        if (previousTask != null) {
            previousTask.cancel();
        }
        TimerTask newTimerTask = new RunnableTimerTask(task, key);
        synchronized(scheduler) {
            taskByKey.put(key, newTimerTask);
            scheduler.schedule(newTimerTask, delayInMs);
        }
    }
}
