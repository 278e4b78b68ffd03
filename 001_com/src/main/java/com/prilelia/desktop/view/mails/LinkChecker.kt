/*
 * Checks one link element and adds an InvalidUrlResult to the shared list when the link fails. A
 * HEAD request is tried first, and an unsuccessful HEAD is retried once as a GET. The calls are
 * synchronous, so each invocation blocks for the whole network round trip.
 */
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
		// Links without an http or https prefix, such as mailto or relative links, are never
		// checked or reported.
		if (urlString.startsWith("http:") || urlString.startsWith("https:")) {
			try {
				val headResponse: Response = OkHttpHelper.getClient().newCall(Request.Builder().url(urlString).head().build()).execute()
				// The HEAD response is closed before the GET is made, so only one response stays
				// open at a time.
				val result: Response = if (!headResponse.isSuccessful) {
					headResponse.close()
					(OkHttpHelper.getClient().newCall(Request.Builder().url(urlString).build()).execute())
				} else {
					headResponse
				}
				// Any status outside 200 to 299 counts as broken, for example a 404 records code
				// 404 with its message.
				if (!result.isSuccessful) {
					brokenLinks.add(InvalidUrlResult(urlString, result.code(), result.message()))
				}
				result.close()
			} catch (e: Exception) {
				// Network or URL errors record a null status code with the exception message.
				brokenLinks.add(InvalidUrlResult(urlString, null, e.localizedMessage))
			}
		}
	}

}
