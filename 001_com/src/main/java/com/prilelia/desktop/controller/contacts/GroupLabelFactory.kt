/*
 * Singleton factory that wraps a contact group's title in a Label inside a new StackPane.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactGroup
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane

internal object GroupLabelFactory : (ContactGroup) -> Pane {

  override fun invoke(contactGroup: ContactGroup): Pane = StackPane(Label(contactGroup.title))

}
