/*
 * On drag exit, removes the dropbackgroundcolor style class that DragEnterHandler added, then
 * consumes the event.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

class DragExitHandler(private val cell: MailFolderTreeCell) : EventHandler<DragEvent> {
  override fun handle(event: DragEvent) {
    DialogUtils.toggleStyleClass(false, "dropbackgroundcolor", cell)
      event.consume()
  }

}
