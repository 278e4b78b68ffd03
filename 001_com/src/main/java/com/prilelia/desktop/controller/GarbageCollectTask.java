/*
 * Timer task that requests a JVM garbage collection each time it runs. The stored controller is
 * never consulted.
 */
package com.prilelia.desktop.controller;

import java.util.TimerTask;

class GarbageCollectTask extends TimerTask {

    private Controller controller;

    GarbageCollectTask(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        System.gc();
    }
}
