/*
 * Builds one website row: a grid 31 narrower than firstColWidth holding a single text field with a
 * "URL" prompt. Edits to the field go to the website's href through WebsiteHrefSetter.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactWebsite
import javafx.scene.layout.Pane

internal class WebsiteEntryBuilder(private val controller: ContactEditCardDAVController) : (ContactWebsite) -> Pane {

  override fun invoke(website: ContactWebsite): Pane =
      controller.createLabelEditGridPane(controller.firstColWidth - 31.0).apply {
        addLabeledEntry(
            controller.getResourceString("website"),
            ContactEditController.createRow(controller.getTextField(website.href, WebsiteHrefSetter(website)).withPrompt("URL")))
      }
}
