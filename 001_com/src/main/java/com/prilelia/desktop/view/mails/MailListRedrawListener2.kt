/*
 * Redraw hook that reloads the mail list view's list when called.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.Redrawable

class MailListRedrawListener2(private val view: MailListView) : Redrawable {

    override fun redraw() {
        view.reloadList()
    }

}
