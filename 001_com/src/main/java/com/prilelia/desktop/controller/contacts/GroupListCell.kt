/*
 * List cell that shows a group's title; empty cells and null items both get null text.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactGroup
import javafx.scene.control.ListCell

class GroupListCell internal constructor() : ListCell<ContactGroup>() {

  override fun updateItem(item: ContactGroup?, empty: Boolean) {
    super.updateItem(item, empty)
    if (!empty) {
      text = item?.title
    } else {
      text = null
    }
  }
}
