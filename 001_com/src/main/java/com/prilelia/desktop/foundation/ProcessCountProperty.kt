/*
 * Boolean property that is true while at least one registered process object remains. addProcess
 * and removeProcess change the list under the object's lock, then schedule a recompute on the
 * JavaFX application thread.
 */
package com.prilelia.desktop.foundation

import java.util.ArrayList
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty

class ProcessCountProperty: SimpleBooleanProperty() {

    private val processes: MutableList<Any> = ArrayList()

    @Synchronized
    fun addProcess(process: Any) {
        // Duplicates are kept, so an object added twice must be removed twice before the value
        // turns false.
        processes.add(process)
        refresh()
    }

    @Synchronized
    fun removeProcess(process: Any) {
        val success = this.processes.remove(process)
        // With assertions enabled, removing an object that was never added fails here.
        assert(success)
        refresh()
    }

    private fun refresh() {
        Platform.runLater {
            if (processes.isEmpty()) {
                set(false)
            } else {
                set(true)
            }
        }
    }

}
