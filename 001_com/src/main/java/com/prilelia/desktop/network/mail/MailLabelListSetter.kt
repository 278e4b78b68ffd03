/*
 * Dispatches a message list to a MailMessagesListener's onMessages. A null listener is skipped,
 * and a null list is sent as an empty one.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.SetDispatcher
import com.prilelia.desktop.model.db.mails.MailMessage

class MailLabelListSetter: SetDispatcher<MailMessagesListener, List<MailMessage>>() {

    override fun dispatch(listener: MailMessagesListener?, entryPair: List<MailMessage>?) {
        listener?.onMessages(entryPair ?: emptyList())
    }

}
