/*
 * Swing action that disposes the frame given at construction whenever it fires, whatever the
 * event.
 */
package com.prilelia.desktop.view.mails

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JFrame

class CloseFrameAction(private val frame: JFrame) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent?) {
        frame.dispose()
    }
}
