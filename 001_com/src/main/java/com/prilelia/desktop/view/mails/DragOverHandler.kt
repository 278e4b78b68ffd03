/*
 * Accepts move or copy on every drag over, which JavaFX requires before delivering a drop.
 */
package com.prilelia.desktop.view.mails

import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

object DragOverHandler : EventHandler<DragEvent> {
  override fun handle(event: DragEvent) {
    event.acceptTransferModes(TransferMode.MOVE, TransferMode.COPY)
      event.consume()
  }

}
