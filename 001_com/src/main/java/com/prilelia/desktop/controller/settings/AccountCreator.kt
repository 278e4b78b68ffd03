package com.prilelia.desktop.controller.settings

/**
 * Creates a new account from the entered credentials.
 */
interface AccountCreator {
    /**
     * Called with the entered email, password and server URL to create the account.
     */
    fun createAccount(email: String, password: String, url: String)
}
