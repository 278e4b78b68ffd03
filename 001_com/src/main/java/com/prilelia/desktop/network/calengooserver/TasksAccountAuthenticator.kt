/*
 * Basic authentication for one tasks account: the realm is "taskaccount" plus the account's pk,
 * and the accepted password is that account's stored password.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.db.TasksAccount

internal class TasksAccountAuthenticator(private val account: TasksAccount) : PasswordAuthenticator(
        "taskaccount" + account.pk
) {
    override fun getPassword(realm: String): String {
        return account.getPassword(null)
    }
}
