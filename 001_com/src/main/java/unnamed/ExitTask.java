/*
 * Timer task that shuts down the JavaFX runtime, then ends the JVM with exit status zero.
 */
package unnamed;

import java.util.TimerTask;

import javafx.application.Platform;

final class ExitTask extends TimerTask {
    private PrileLia prileLia;

    ExitTask(PrileLia prileLia) {
        this.prileLia = prileLia;
    }

    @Override
    public final void run() {
        Platform.exit();
        System.exit(0);
    }
}
