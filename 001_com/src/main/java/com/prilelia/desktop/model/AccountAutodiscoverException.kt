package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.TasksAccount

/**
 * The server of the account could not be found by autodiscover.
 */
class AccountAutodiscoverException(val account: TasksAccount) : Exception("Autodiscover failed: " + account.name)
