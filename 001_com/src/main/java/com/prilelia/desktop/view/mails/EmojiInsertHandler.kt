package com.prilelia.desktop.view.mails

class EmojiInsertHandler(private val composer: MailComposerView) : Function1<com.uz.emojione.a_2, Unit> {

	override fun invoke(emoji: com.uz.emojione.a_2) {
		composer.htmlMailEditor.insertEmoji2(emoji)
	}
}
