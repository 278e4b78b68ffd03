package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

class DragEnterHandler(private val cell: MailFolderTreeViewInitializeCallClosure1x1) : EventHandler<DragEvent> {
  override fun handle(event: DragEvent) {
    DialogUtils.toggleStyleClass(true, "dropbackgroundcolor", cell)
      event.consume()
  }

}
