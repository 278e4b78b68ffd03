package com.prilelia.desktop.view.mails

import com.prilelia.common.http.OkHttpHelper
import okhttp3.Request
import okhttp3.Response
import org.jsoup.nodes.Element

/**
 * checks a link with a HEAD request, falls back to GET and records failing links
 */
class LinkChecker(private val brokenLinks: ArrayList<InvalidUrlResult>) : Function1<Element, Unit> {

	override fun invoke(linkElement: Element) {
		val urlString = linkElement.attr("href")
		if (urlString.startsWith("http:") || urlString.startsWith("https:")) {
			try {
				val t1: Response = OkHttpHelper.getClient().newCall(Request.Builder().url(urlString).head().build()).execute()
				val result: Response = if (!t1.isSuccessful) {
					t1.close()
					(OkHttpHelper.getClient().newCall(Request.Builder().url(urlString).build()).execute())
				} else {
					t1
				}
				if (!result.isSuccessful) {
					brokenLinks.add(InvalidUrlResult(urlString, result.code(), result.message()))
				}
				result.close()
			} catch (e: Exception) {
				brokenLinks.add(InvalidUrlResult(urlString, null, e.localizedMessage))
			}
		}
	}

}
