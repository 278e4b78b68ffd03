/*
 * Holds optional row display settings, each null unless given. It also loads every stored
 * SnoozedReminder, since the where clause 1=1 matches all rows.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.SnoozedReminder
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.RemoveableRow
import javafx.scene.paint.Color

class RowConfig( var row: RemoveableRow<*>? = null, var color: Color? = null, var iconUrl: String? = null, var hideEvents: Boolean? = null) {


    companion object {
        @JvmStatic fun loadSnoozedReminders(): MutableList<SnoozedReminder> {
            return Database.getInstance().selectWhere(SnoozedReminder::class.java, "1=1", null);
        }
    }
}
