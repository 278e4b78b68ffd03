package unnamed

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The start as a user makes it: PrileLia with its `runTests` parameter opens a fresh database in memory,
 * loads main.fxml with the main window's Controller and, on this first start, its setup wizard, whose
 * controller ends the run with exit code 5 (needs a display: CI runs the tests under Xvfb).
 */
class PrileLiaStartTest {

    @Test
    fun firstStartOpensTheMainWindowAndTheSetupWizard() {
        // An empty temporary home, so the run sees no earlier settings and starts for the first
        // time.
        val home = Files.createTempDirectory("prilelia-home").toFile()
        // The same JVM and class path as the test run.
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-Duser.home=" + home.path, "-cp", System.getProperty("java.class.path"),
                Launcher::class.java.name, "runTests")
                .redirectErrorStream(true).redirectOutput(File(home, "out.log")).start()
        // Waits up to 180 s; on a timeout the process is killed and -1 fails the assertion, which
        // shows the last 4000 characters of the log.
        val finished = process.waitFor(180, TimeUnit.SECONDS)
        if (!finished) process.destroyForcibly()
        assertEquals(5, if (finished) process.exitValue() else -1, File(home, "out.log").readText().takeLast(4000))
    }

    /** Starts PrileLia through its main method (the java launcher would refuse an Application class without JavaFX modules). */
    object Launcher {
        @JvmStatic
        fun main(args: Array<String>) = PrileLia.main(args)
    }
}
