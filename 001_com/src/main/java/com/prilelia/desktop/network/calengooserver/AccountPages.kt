package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.controller.Browser
import okhttp3.HttpUrl
import java.net.URI
import java.util.Locale
import java.util.ResourceBundle

/**
 * The vendor's web pages of the user's account: the account (and buying a licence) and extending the licence's update period.
 */
object AccountPages {

	private const val storeUrl = "https://www.appvendor.example/android/store/desktop/"

	fun openAccount(resources: ResourceBundle?) {
		open("account.php", resources)
	}

	fun extendLicense(resources: ResourceBundle?) {
		open("extendlicense.php", resources)
	}

	private fun open(page: String, resources: ResourceBundle?) {
		val url = HttpUrl.parse(storeUrl + page)!!
				.newBuilder()
				.addQueryParameter("userAccountID", PrileLiaServerApi.accountId)
				.addQueryParameter("language", Locale.getDefault().language)
				.build()
		Browser.openURLWithSystemBrowser(URI.create(url.toString()))
	}
}
