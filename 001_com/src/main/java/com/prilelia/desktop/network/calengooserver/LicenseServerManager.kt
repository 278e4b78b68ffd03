/*
 * Asks the vendor server for a server account's licence and maps the JSON reply to a
 * PrileliaLicense state. requestLicense builds the query, retries failed HTTP responses, parses
 * the dates and picks the state. fetchLicense and requestLicenseFor wrap it, and requestLicenseFor
 * copies the fields into a LicenseStatus. Any exception or unreadable reply ends as
 * LICENSE_UNKNOWN with no date.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.BuildInfo
import okhttp3.HttpUrl
import okhttp3.Request
import org.apache.commons.lang.StringUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.Logger

object LicenseServerManager {
	private  val licenseType = ""

	@JvmStatic
	var isLicenseOverridden: Boolean = false
		private set

	enum class LicenseState {
		NO_LICENSE, LICENSE_UNKNOWN, LICENSE_WITH_UPDATES, LICENSE_BUT_UPDATES_EXPIRED
	}

	// Licences are imported from the vendor's account only where the licence is not overridden.
	@JvmStatic
	fun isLicenseImportDisabled(): Boolean {
		return isLicenseOverridden
	}

	fun fetchLicenseStatus(): LicenseStatus {
		// Reading accountId may first create the server account with a request of its own.
		return requestLicenseFor(PrileLiaServerApi.accountId)
	}

	fun requestLicenseFor(accountId: String?): LicenseStatus {
		val license = requestLicense(accountId)
		return LicenseStatus(license.licenseState, license.licenseUpdatesUntilDate, license.firstname, license.lastname)
	}


	@Suppress("unused")
	fun fetchLicense(): PrileliaLicense {
		return requestLicense(PrileLiaServerApi.accountId)
	}

	/**
	 * Only non-success responses are retried, one second apart, so the default of 5 allows six
	 * requests in all; exceptions are printed and not retried.
	 */
	fun requestLicense(accountId: String?, retries: Int = 5): PrileliaLicense {
		try {
			val client = OkHttpHelper.getClient()
			val request = Request.Builder()
					.url(
							HttpUrl.parse("https://www.appvendor.example/android/store/desktop/createaccount_v2.php")!!
									.newBuilder()
									.addQueryParameter("userAccountID", accountId)
									.addQueryParameter("language", Locale.getDefault().language)
									.addQueryParameter("build", BuildInfo.getBuildNumber().toString())
									.addQueryParameter("type", licenseType)
									.build())
					.build()


			val response = client.newCall(request).execute()
			response.use {
				if (response.isSuccessful) {
					// If parseJson gives null, control falls through to the LICENSE_UNKNOWN result
					// below.
					val jsonNode = AppUtils.parseJson(response.body()?.string())
					if (jsonNode != null) {
						// Expiry is judged against the server's currentdate; a missing or
						// non-numeric value throws and ends as LICENSE_UNKNOWN.
						val currentDate = jsonNode.get("currentdate").textValue.toLong()
						var licensestate = jsonNode.get("licensestate").intValue
						val firstname = jsonNode.get("firstname")?.textValue
						val lastname = jsonNode.get("lastname")?.textValue
						// The date is parsed in the local time zone to epoch milliseconds; a blank
						// or missing value gives null, and a malformed one throws into the catch.
						var updatesuntil = if (jsonNode.get("allowupdatesuntil") != null && !StringUtils.isBlank(jsonNode.get("allowupdatesuntil").textValue)) SimpleDateFormat("y-M-d H:m:s").parse(jsonNode.get("allowupdatesuntil").textValue).time else null
						if (isLicenseOverridden) {
							// licensed with updates until 3000-01-01
							updatesuntil = 32503680000000L
							licensestate = 1
						}
						// Example: state 1 with currentdate 1000 and updates until 2000 gives
						// LICENSE_WITH_UPDATES; updates until 1000, or no date at all, gives
						// LICENSE_BUT_UPDATES_EXPIRED.
						return  when (licensestate) { //state: 1 = allowed, 0 = blocked, other = unknown
							0 -> PrileliaLicense(LicenseState.NO_LICENSE, updatesuntil)
							1 -> {
								if (updatesuntil != null && currentDate < updatesuntil) {
									PrileliaLicense(LicenseState.LICENSE_WITH_UPDATES, updatesuntil, firstname, lastname)
								} else {
									PrileliaLicense(LicenseState.LICENSE_BUT_UPDATES_EXPIRED, updatesuntil, firstname, lastname)
								}
							}
							else -> PrileliaLicense(LicenseState.LICENSE_UNKNOWN, updatesuntil, firstname, lastname)
						}
					}
				} else {
					if (retries > 0) {
						Thread.sleep(1000L)
						return requestLicense(accountId, retries - 1)
					} else {
						Logger.getGlobal().info("Cannot load license!")
					}
				}
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		return PrileliaLicense(LicenseState.LICENSE_UNKNOWN, null)
	}

}
