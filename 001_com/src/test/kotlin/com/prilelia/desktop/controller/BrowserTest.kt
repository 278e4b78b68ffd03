package com.prilelia.desktop.controller

import com.prilelia.desktop.TestFx
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The program's own browser window (links, and the sign-in page when no system browser takes it) opens with its labels. */
class BrowserTest {

    @Test
    fun theBrowserWindowOpens() {
        TestFx.start()
        var shown = false
        TestFx.onFxThread {
            // The stage is made and closed in the same action on the JavaFX thread, so no window
            // outlives the test.
            val stage = Browser.openURL("Sign in", "about:blank", null)
            shown = stage.isShowing
            stage.close()
        }
        assertTrue(shown)
    }
}
