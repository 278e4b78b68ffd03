/*
 * Timer task that, when it fires, calls PrileLia.reportDeadlock on the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

final class PrileLiaTask extends TimerTask {
    private PrileLia prileLia;

    PrileLiaTask(PrileLia prileLia) {
        this.prileLia = prileLia;
    }

    @Override
    public final void run() {
        PrileLia.reportDeadlock();
    }
}
