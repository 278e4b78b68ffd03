/*
 * Compares the current build number with the last one recorded and opens the news page once for
 * each new build, centered over the owner window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.BuildInfo
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.IOException
import javafx.stage.Window

/**
 * Shows the news of this build once, on the first start after an update.
 */
object ReleaseNotesPopup {

    @JvmStatic
    fun showIfNeeded(settings: LayoutContext, owner: Window) {
        val build = BuildInfo.getBuildNumber()
        val shownBuild = PropertyUtils.getIntegerProperty("newsshownbuild", 0).toInt()
        if (shownBuild == build) {
            return
        }
        // The build is recorded before anything is shown, so a failed open is not retried. When
        // nothing was recorded yet (0), only the number is saved.
        PropertyUtils.setIntegerProperty("newsshownbuild", build)
        if (shownBuild == 0) {
            // First start: the setup opens instead.
            return
        }
        try {
            val stage = Browser.openURL(settings.bundle.getString("newschanges"),
                "https://www.vendor.example/download/beta/newsplain.html", 500)
            // Centering: an owner at x 100 that is 1000 wide, with a 500-wide page, gives x = 100
            // + 250 = 350.
            stage.x = owner.x + (owner.width - stage.width) / 2
            stage.y = owner.y + (owner.height - stage.height) / 2
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
