/*
 * Decides from a password whether the input may be saved.
 */
package com.prilelia.desktop.controller.settings

interface PasswordValidator {
    fun isCanSave(password: String): Boolean
}
