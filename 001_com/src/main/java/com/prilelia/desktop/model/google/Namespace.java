/*
 * Holds the namespace prefixes that RedirectHandler gives the Atom parser of each request; it
 * cannot be instantiated.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.xml.XmlNamespaceDictionary;

/**
 * The XML namespaces of the Google Calendar Atom feeds.
 */
public final class Namespace {

	/**
	 * The empty prefix and atom share one namespace, so unprefixed and atom: elements are read
	 * alike.
	 */
	public static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
			.set("", "http://www.w3.org/2005/Atom")
			.set("atom", "http://www.w3.org/2005/Atom")
			.set("app", "http://www.w3.org/2007/app")
			.set("batch", "http://schemas.google.com/gdata/batch")
			.set("gCal", "http://schemas.google.com/gCal/2005")
			.set("gd", "http://schemas.google.com/g/2005")
			.set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
			.set("xml", "http://www.w3.org/XML/1998/namespace");

	private Namespace() {
	}
}
