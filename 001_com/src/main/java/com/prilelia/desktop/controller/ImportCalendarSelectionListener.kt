package com.prilelia.desktop.controller

/**
 * Searches the chosen ICS file's events again in the newly selected calendar.
 */
internal class ImportCalendarSelectionListener(private val controller: UndoICSImportController) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(observable: Any?, oldValue: Any?, newValue: Any?) {
        controller.onCheckSearchTimeTitleChanged(null)
    }
}
