package com.prilelia.desktop.network

import com.prilelia.desktop.controller.WebDavClient
import java.net.URL
import org.apache.commons.lang.StringUtils

/**
 * Fetches a page (e.g. a subscribed .ics file), with Basic authentication when a user name is given.
 */
object HtmlFormParser {

    class Page(val htmlcontent: String?)

    /**
     * @return the page, or null when the server sent no body
     * @throws com.prilelia.common.http.HttpStatusException the server refused
     */
    @JvmStatic
    fun fetchPage(url: URL, username: String?, password: String?): Page? {
        val client = if (StringUtils.isEmpty(username)) WebDavClient(url.toString())
        else BasicAuthRequestBuilder(url.toString(), false, username!!, StringUtils.defaultString(password))
        return client.get()?.let { Page(it) }
    }
}
