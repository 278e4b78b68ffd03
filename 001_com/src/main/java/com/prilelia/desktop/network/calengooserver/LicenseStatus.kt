package com.prilelia.desktop.network.calengooserver

/**
 * The licence state the licence server reports for the user's account, with the end of the update period and the licensee.
 */
data class LicenseStatus(
    val state: LicenseServerManager.LicenseState,
    val updatesUntil: Long?,
    val firstName: String?,
    val lastName: String?)
