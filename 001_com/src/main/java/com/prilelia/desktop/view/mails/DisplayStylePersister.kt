/*
 * Saves the newly chosen display style, then reloads the list so it appears in that style.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.PropertyUtils
import kotlin.jvm.functions.Function3

internal class DisplayStylePersister internal constructor(private val listView: MailListView) :
    Function3<Any?, Any?, MailListView.DisplayStyle, Unit> {
    override fun invoke(obs: Any?, oldVal: Any?, newVal: MailListView.DisplayStyle) {
        // The style is stored as its enum ordinal, so reordering the DisplayStyle constants
        // changes what saved values mean.
        PropertyUtils.setIntegerProperty("emaildisstyle", newVal.ordinal)
        listView.reloadList()
    }
}
