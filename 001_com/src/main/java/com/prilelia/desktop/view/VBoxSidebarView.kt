/*
 * A VBox that takes part in the view lifecycle: leaving is passed on to every child that
 * implements ViewLifecycle, and the close check asks only the first child.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.ViewLifecycle
import javafx.scene.layout.VBox

class VBoxSidebarView: VBox(), ViewLifecycle {

    override fun setIsInPopUpWindow(inPopUpWindow: Boolean) {}

    override fun leaveView() {
        children.forEach { (it as? ViewLifecycle)?.leaveView() }
    }

    override fun canBeClosed(callback: ResultCallback<Boolean>?) {
        // An empty box answers true at once; otherwise the first child alone decides.
        if (children.size == 0) {
            callback?.finished(true)
        } else {
            (children[0] as? ViewLifecycle)?.canBeClosed(callback)
        }
    }

}
