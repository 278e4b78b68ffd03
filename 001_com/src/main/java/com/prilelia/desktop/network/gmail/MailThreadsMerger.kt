/*
 * Merges two message pages by putting the second's messages after the first's in a new list, then
 * sets that list on the first and returns it; a null list throws.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.json.GMailUserMessages

object MailThreadsMerger : (GMailUserMessages, GMailUserMessages) -> GMailUserMessages {

    override fun invoke(gMailThreads1: GMailUserMessages, gMailThreads2: GMailUserMessages): GMailUserMessages {
        val tlist = java.util.ArrayList(gMailThreads1.messages!!)
        tlist.addAll(gMailThreads2.messages!!)
        gMailThreads1.messages = tlist
        return gMailThreads1
    }
}
