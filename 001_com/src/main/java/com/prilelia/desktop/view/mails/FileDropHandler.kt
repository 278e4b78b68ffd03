/*
 * Handles files dropped on the mail composer. Each file is routed by the content type guessed from
 * its name. Images are inserted into the editor, text files have their text inserted, and any
 * other file is added to the attachment list.
 */
package com.prilelia.desktop.view.mails

import java.io.File
import java.net.URLConnection
import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.Dragboard
import org.apache.commons.lang.StringUtils

class FileDropHandler(private val composer: MailComposerView) : EventHandler<Event> {

	override fun handle(event: Event) {
		val dragEvent = (event as DragEvent)
		val db: Dragboard = dragEvent.dragboard
		val files = db.files
		// A drag with no files, such as plain text, leaves the composer unchanged and is only
		// consumed.
		if (files != null && files.size > 0) {
			// The import is queued with runLater, so the drop handler returns before any file is
			// read or inserted.
			Platform.runLater { importDroppedFiles(files, composer) }
			event.consume()
		}
		event.consume()
	}

	companion object {
		/**
		 * images and text files go into the editor, other files become attachments
		 */
		private fun importDroppedFiles(files: List<File>, composer: MailComposerView) {

			// Directories are skipped silently. Their contents are not imported.
			files.filter { f -> !f.isDirectory }.forEach { f ->
				val type = URLConnection.getFileNameMap().getContentTypeFor(f.name)
				// The type comes only from the file name through the platform file name map. An
				// unknown extension gives null, which StringUtils.startsWith treats as no match,
				// so the file becomes an attachment.
				when {
					StringUtils.startsWith(type, "image/") -> {
						composer.htmlMailEditor.insertImage(f)
					}
					StringUtils.startsWith(type, "text/") -> {
						// Kotlin's readText decodes as UTF-8 by default and loads the whole file
						// into memory.
						composer.htmlMailEditor.insertText(f.readText())
					}
					else -> {
						composer.listViewAttachmentsObject.addFiles(listOf(f))
					}
				}
			}
		}
	}
}
