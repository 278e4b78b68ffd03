/*
 * Adds or removes one category name in a semicolon-joined list of names, depending on a Boolean
 * toggle value. It reads the current list from the supplier, hands the rebuilt string to the
 * callback, and then runs onDone.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.formatting.MimeTypes
import com.prilelia.desktop.model.db.ExchangeCategory
import java.lang.Runnable

internal class CategoryToggleHandler(
    private val nameSupplier: () -> String, private val category: ExchangeCategory, private val callback: (String) -> Unit,
    private val onDone: Runnable
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(varargs: Any?, observableValue: Any?, data: Any?) {
        val newValue = data as Boolean
        val names = MimeTypes.splitAndDecode(nameSupplier()).toMutableList()
        if (newValue) {
            // The check keeps the name from being added twice when the toggle is set on again.
            if (!names.contains(category.name)) {
                names.add(category.name)
            }
        } else {
            // remove drops only the first match, and does nothing if the name is absent.
            names.remove(category.name)
        }
        callback(AppUtils.joinWithSemicolon(names))
        onDone.run()
    }
}
