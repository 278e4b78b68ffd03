package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

/**
 * Maps a rel value to display text through the program's resource bundle.
 */
internal class EmailRelLabelProvider(
    private val controller: ContactEditController) : (String) -> String {

  override fun invoke(rel: String): String =
      ContactEmail.getRelLabel(controller.programSettings.resourceBundle, rel)
}
