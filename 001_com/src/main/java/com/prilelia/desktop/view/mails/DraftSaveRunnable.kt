package com.prilelia.desktop.view.mails

/**
 * triggers saving the draft
 */
class DraftSaveRunnable(private val composer: MailComposerView) : Runnable {

	/**
	 * DraftSaveTask posts this to the FX thread, so the save runs there.
	 */
	override fun run() {
		composer.saveDraft()
	}
}
