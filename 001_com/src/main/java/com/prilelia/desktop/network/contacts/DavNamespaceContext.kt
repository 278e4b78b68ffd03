/*
 * Resolves the prefixes DAV, card and CS used by the CardDAV XPath queries to their namespace
 * URIs, and back.
 */
package com.prilelia.desktop.network.contacts

import javax.xml.XMLConstants
import javax.xml.namespace.NamespaceContext

/** The XML name spaces of the CardDAV answers, under the prefixes the XPath expressions use. */
class DavNamespaceContext : NamespaceContext {
    private val namespaces = mapOf(
        "DAV" to "DAV:",
        "card" to "urn:ietf:params:xml:ns:carddav",
        "CS" to "http://calendarserver.org/ns/"
    )

    /**
     * Unknown prefixes resolve to XMLConstants.NULL_NS_URI rather than null.
     */
    override fun getNamespaceURI(prefix: String): String = namespaces[prefix] ?: XMLConstants.NULL_NS_URI

    override fun getPrefix(namespaceURI: String): String? =
        namespaces.entries.firstOrNull { it.value == namespaceURI }?.key

    override fun getPrefixes(namespaceURI: String): Iterator<String> =
        namespaces.entries.filter { it.value == namespaceURI }.map { it.key }.iterator()
}
