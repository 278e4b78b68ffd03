/*
 * Clears the view's allowClose flag, then stores the given categories, which may be null, on the
 * view's event.
 */
package com.prilelia.desktop.view.edit

/**
 * Update for Exchange categories.
 */
class ExchangeCategoriesUpdater(private val view: ExchangeMeetingEditView): (String?) -> Unit {
    override fun invoke(categories: String?) {
        view.allowClose = false
        view.event.exchangeCategories = categories
    }

}
