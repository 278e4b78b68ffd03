/*
 * Notified when a context-menu mail action, such as delete, completes.
 */
package com.prilelia.desktop.view.mails

interface MailActionCallback {
  fun onActionComplete()

}
