/*
 * Receives the new password text when it changes.
 */
package com.prilelia.desktop.controller.settings

interface PasswordChangeListener {
    fun onPasswordChanged(password: String)
}
