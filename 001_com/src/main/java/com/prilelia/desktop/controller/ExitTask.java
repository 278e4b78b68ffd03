/*
 * Timer task that ends the JVM with exit status 0 when it fires.
 */
package com.prilelia.desktop.controller;

import java.util.TimerTask;

class ExitTask extends TimerTask {
    @Override
    public void run() {
        System.exit(0);
    }
}
