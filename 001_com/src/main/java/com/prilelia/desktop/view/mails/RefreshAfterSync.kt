package com.prilelia.desktop.view.mails

import javafx.application.Platform

private class RefreshAfterSync(private val owner: HtmlMailEditor) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        // The arguments are ignored. Calls pass through owner.throttler and then run the toolbar
        // setup on the FX thread.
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
