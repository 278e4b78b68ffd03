/*
 * TimerTask used by TimerScheduler.scheduleDelayed. It runs the task and then removes its key from
 * taskByKey. If the task throws, the stack trace is printed and the key stays in the map.
 */
package com.prilelia.desktop.foundation;

import java.util.TimerTask;

final class RunnableTimerTask extends TimerTask {

    private Runnable runnable;
    private Object key;

    RunnableTimerTask(Runnable runnable, Object key) {
        this.runnable = runnable;
        this.key = key;
    }

    public final void run() {
        try {
            runnable.run();
            TimerScheduler.taskByKey.remove(key);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
