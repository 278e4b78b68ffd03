package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.beans.Observable

internal class RefreshAfterUpdate(private val owner: HtmlMailEditor) : (Observable?, Boolean?, Boolean?) -> Unit {
    /**
     * Same as the sync refresh, but typed for an observable and two booleans. All three arguments
     * are ignored, and the toolbar setup runs on the FX thread after the throttler.
     */
    override fun invoke(p1: Observable?, p2: Boolean?, p3: Boolean?) {
        owner.throttler.debounce(Runnable { scheduleRefreshOwner(owner) }, null)
    }

    companion object {

        private fun scheduleRefreshOwner(owner: HtmlMailEditor) {
            Platform.runLater { refreshOwner(owner) }
        }


        private fun refreshOwner(owner: HtmlMailEditor) {
            owner.triggerToolbarSetup()
        }

    }

}
