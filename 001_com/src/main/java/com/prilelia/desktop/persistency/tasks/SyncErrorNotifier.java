/*
 * A Runnable that shows a sync IOException to the user in a modal message dialog, using the
 * exception's localized message.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.android.ConvertTranslations;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.Popup;

/**
 * Notifies the user about syncing errors.
 *
 */
final class SyncErrorNotifier implements Runnable {
	private CalDavTaskSync owner;
	private ConvertTranslations translations;
	private IOException exception;

	SyncErrorNotifier(CalDavTaskSync owner,
			ConvertTranslations translations, IOException exception) {
		this.owner = owner;
		this.translations = translations;
		this.exception = exception;
	}

	@Override
	public final void run() {
		// The null parent makes Swing use its default frame instead of an application window.
		JOptionPane.showMessageDialog(null, exception.getLocalizedMessage());
	}

}
