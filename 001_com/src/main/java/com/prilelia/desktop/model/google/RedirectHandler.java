/*
 * Runs Atom feed requests and hides checked exceptions from callers. execute adds an Atom parser
 * with the shared namespace prefixes, runs the request, and on a 302 carrying a Location header
 * retries once at that location. A 302 on the retry is not followed again, and I/O errors surface
 * as UncheckedIOException. Response wraps the reply the same way.
 */
package com.prilelia.desktop.model.google;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.xml.atom.AtomParser;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Executes a request of the Atom feeds, following a redirect (302) of the server once.
 */
public final class RedirectHandler {

	private RedirectHandler() {
	}

	public static Response execute(HttpRequest request) {
		AtomParser parser = new AtomParser();
		parser.namespaceDictionary = Namespace.DICTIONARY;
		request.addParser(parser);
		try {
			try {
				return new Response(request.execute());
			} catch (HttpResponseException e) {
				if (e.response.statusCode != 302 || e.response.headers.location == null) {
					throw e;
				}
				// The 302 body is closed before the same request object is sent again to the new
				// URL.
				e.response.ignore();
				request.url = new GenericUrl(e.response.headers.location);
				return new Response(request.execute());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The response, read without checked exceptions.
	 */
	public static final class Response {
		private final HttpResponse response;

		Response(HttpResponse response) {
			this.response = response;
		}

		public <T> T parseAs(Class<T> cls) {
			try {
				return response.parseAs(cls);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public void ignore() {
			try {
				response.ignore();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
