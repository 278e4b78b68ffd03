/*
 * Base of Atom feed types: executeGet builds a GET request for the URL, then lets RedirectHandler
 * run it, follow one redirect and parse the body into the given subclass.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * An Atom feed of the Google Calendar data API.
 */
public class Feed {

	@Key("link")
	public List<Link> links;

	static <F extends Feed> F executeGet(HttpTransport transport, GenericUrl url, Class<F> feedClass) {
		HttpRequest request = transport.buildGetRequest();
		request.url = url;
		return RedirectHandler.execute(request).parseAs(feedClass);
	}
}
