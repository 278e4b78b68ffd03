/*
 * Orders mail labels by name, ignoring case by lowercasing both names in the default locale.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel
import java.util.Locale

class LabelNameComparator : Comparator<MailLabel> {
    override fun compare(o1: MailLabel, o2: MailLabel): Int {
        return compareValues(o1.name.lowercase(Locale.getDefault()), o2.name.lowercase(Locale.getDefault()))
    }
}
