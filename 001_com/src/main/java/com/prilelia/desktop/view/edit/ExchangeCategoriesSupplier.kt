/*
 * Returns the Exchange categories of the view's event, read anew on each call.
 */
package com.prilelia.desktop.view.edit

/**
 * Supplier for Exchange categories.
 */
class ExchangeCategoriesSupplier(private val view: ExchangeMeetingEditView): () -> String {
    override fun invoke(): String {
        return view.event.exchangeCategories
    }

}
