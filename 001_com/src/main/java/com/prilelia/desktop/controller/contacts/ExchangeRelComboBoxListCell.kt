/*
 * List cell that shows a rel value through a label function, and an empty string for empty or null
 * cells.
 */
package com.prilelia.desktop.controller.contacts

import javafx.scene.control.ListCell

class ExchangeRelComboBoxListCell internal constructor(
    private val labelFunction: (String) -> String) : ListCell<String>() {

  override fun updateItem(item: String?, empty: Boolean) {
    super.updateItem(item, empty)
    text = if (empty || item == null) "" else labelFunction(item)
  }
}
