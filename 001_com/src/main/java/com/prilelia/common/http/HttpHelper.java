/*
 * Wraps HTTP calls that fetch raw text, fetch JSON and map it onto a class, or post a form. Some
 * calls go through this class's own default OkHttp client, some through OkHttpHelper's shared
 * client, and the parameterized fetches build their query string with buildUrl before handing the
 * full URL to a WebDavClient.
 */
package com.prilelia.common.http;

import com.prilelia.desktop.controller.WebDavClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.NotNull;

public final class HttpHelper {

	/**
	 * Plain default client used only by fetchUrl, so it lacks the proxy and timeout settings
	 * OkHttpHelper.getClient applies.
	 */
	private static OkHttpClient client = new OkHttpClient();

	public static String fetchUrl(String url) throws IOException {
		Request request = new Request.Builder().url(url).get().build();
		Response response = client.newCall(request).execute();
		if (response.body() != null) {
			return response.body().string();
		}
		return null;
	}

	/**
	 * Passes a null authorization, so no Authorization header is sent; OkHttpHelper.getBody throws
	 * HttpStatusException on 404 and IOException on other failures.
	 */
	public static String fetchUrlNoAuth(String url) {
		return OkHttpHelper.getBody(url, null);
	}

	public static String fetchUrlWithParams(String url, Map<String, String> params) throws URISyntaxException, IOException {
		URIBuilder uriBuilder = buildUrl(url, params);
		WebDavClient webDavClient = new WebDavClient(uriBuilder.build().toString());
		return webDavClient.delete();
	}

	public static <T> T fetchObject(String url, Map<String, String> params, Class<T> classOfT, Map<String, String> httpHeaders) throws URISyntaxException, IOException {
		URIBuilder uriBuilder = buildUrl(url, params);
		WebDavClient webDavClient = new WebDavClient(uriBuilder.build().toString());
		// httpHeaders must be non-null, because keySet is called on it directly.
		for (String key : httpHeaders.keySet()) {
			webDavClient.addHeader(key, httpHeaders.get(key));
		}
		String json = webDavClient.get();
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		JsonNode node = objectMapper.readTree(json);
		// Disabled before readValue, so JSON properties with no matching field in classOfT are
		// ignored.
		objectMapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		return objectMapper.readValue(node, classOfT);
	}

	@NotNull
	private static URIBuilder buildUrl(String url, Map<String, String> params) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(url);
		if (params != null) {
			for (String key : params.keySet()) {
				uriBuilder.addParameter(key, params.get(key));
			}
		}
		return uriBuilder;
	}

	public static String postForm(String url, Map<String, String> params) throws IOException {
		FormBody.Builder formBuilder = new FormBody.Builder();
		for (String key : params.keySet()) {
			formBuilder.add(key, params.get(key));
		}
		Request request = new Request.Builder().url(url)
				.post(formBuilder.build())
				.build();

		Response response = OkHttpHelper.getClient().newCall(request).execute();
		try {
			// Non-2xx statuses and missing bodies return null instead of throwing.
			if (!response.isSuccessful() || response.body() == null) {
				return null;
			}
			return response.body().string();
		} finally {
			if (response.body() != null) {
				response.body().close();
			}
		}
	}


}
