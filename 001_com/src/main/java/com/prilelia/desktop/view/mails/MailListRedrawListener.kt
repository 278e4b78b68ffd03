/*
 * Answers a redraw request by reloading the mail list view.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.Redrawable

class MailListRedrawListener internal constructor(private val listView: MailListView) : Redrawable {
    override fun redraw() {
        listView.reloadList()
    }
}
