/*
 * Holds a license state, an optional updates-until value and optional owner names.
 */
package com.prilelia.desktop.network.calengooserver

import org.apache.commons.lang.StringUtils

class PrileliaLicense(val licenseState: LicenseServerManager.LicenseState, val licenseUpdatesUntilDate: Long? = null, val firstname: String? = null, val lastname: String? = null) {

    /**
     * Null names count as empty and trimming drops the joining space, so a license with only
     * lastname "Doe" gives "Doe".
     */
    val fullName: String
        get() = StringUtils.trim(StringUtils.defaultString(firstname) + " " + StringUtils.defaultString(lastname))

}
