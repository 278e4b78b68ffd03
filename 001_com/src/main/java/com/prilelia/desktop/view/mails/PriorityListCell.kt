/*
 * Shows an email priority as a localized "priority" prefix plus its level. Levels 1, 3 and 5 also
 * get a localized high, normal or low note, e.g. PRIO_3 gives the prefix, " 3 (", the prio_normal
 * text and ")".
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.mails.EmailPriority
import java.util.ResourceBundle
import javafx.scene.control.ListCell

class PriorityListCell(private val bundle: ResourceBundle) : ListCell<EmailPriority>() {
    override fun updateItem(item: EmailPriority?, empty: Boolean) {
        super.updateItem(item, empty)

        // Empty or null rows get empty text, so reused cells do not keep old labels.
        if (empty || item == null) {
            text = ""
        } else {
            val prefix = bundle.getString("priority")
            when (item) {
                EmailPriority.DEFAULT -> text = prefix + " " + bundle.getString("defaultstring")
                EmailPriority.PRIO_1 -> text = prefix + " " + "1" + " (" + bundle.getString("prio_high") + ")"
                EmailPriority.PRIO_2 -> text = prefix + " " + "2"
                EmailPriority.PRIO_3 -> text = prefix + " " + "3" + " (" + bundle.getString("prio_normal") + ")"
                EmailPriority.PRIO_4 -> text = prefix + " " + "4"
                EmailPriority.PRIO_5 -> text = prefix + " " + "5" + " (" + bundle.getString("prio_low") + ")"
                else -> {
                }
            }
        }

    }
}
