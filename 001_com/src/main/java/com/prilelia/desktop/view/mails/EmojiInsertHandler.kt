/*
 * Callback that inserts the chosen emoji into the composer's HTML mail editor.
 */
package com.prilelia.desktop.view.mails

class EmojiInsertHandler(private val composer: MailComposerView) : Function1<com.uz.emojione.Emoji, Unit> {

	override fun invoke(emoji: com.uz.emojione.Emoji) {
		composer.htmlMailEditor.insertEmoji(emoji)
	}
}
