/*
 * A hyperlink-styled label whose text is the bundle's "email" string, a colon and the link's
 * description.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.view.modularlayout.LayoutContext

import javafx.scene.control.Label

class GoogleTaskLinkView(programSettings: LayoutContext, val gTasksLink: GTasksTaskLink) : Label(programSettings.bundle.getString("email") + ": " + gTasksLink.description) {
    init {
        styleClass.add("hyperlink")
    }
}
