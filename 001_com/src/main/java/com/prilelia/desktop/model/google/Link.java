package com.prilelia.desktop.model.google;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * An Atom link of an entry or feed.
 */
public class Link {

	@Key("@href")
	public String href;

	@Key("@rel")
	public String rel;

	@Key("@type")
	public String type;

	/** the gCal:webContent element of a web content link */
	@Key("gCal:webContent")
	public WebContent webContent;

	/**
	 * The web content (an image or gadget) of a web content link.
	 */
	public static class WebContent {
		@Key("@display")
		public String display;
	}

	/**
	 * @return the href of the first link with the relation, or null
	 */
	public static String find(List<Link> links, String rel) {
		if (links != null) {
			for (Link link : links) {
				if (rel.equals(link.rel)) {
					return link.href;
				}
			}
		}
		return null;
	}
}
