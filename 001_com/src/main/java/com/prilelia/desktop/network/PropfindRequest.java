package com.prilelia.desktop.network;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A WebDAV PROPFIND request (with an XML body) for the Apache HTTP client.
 */
public final class PropfindRequest extends HttpEntityEnclosingRequestBase {

	public PropfindRequest(String uri) {
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "PROPFIND";
	}
}
