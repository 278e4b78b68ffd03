/*
 * Timer task that saves a draft by passing a DraftSaveRunnable to DialogUtils.runOnFxThread
 * instead of saving on the timer's own thread.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import java.util.TimerTask

/**
 * auto save a Draft
 */
class DraftSaveTask(private val view: MailComposerView) : TimerTask() {

	override fun run() {
		DialogUtils.runOnFxThread(DraftSaveRunnable(view))
	}

}
