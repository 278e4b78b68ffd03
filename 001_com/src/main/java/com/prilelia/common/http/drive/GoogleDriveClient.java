/*
 * Calls the Drive v3 REST API with the API key and an OAuth 2 token from the provider: listFiles
 * runs a search query and collects all result pages, makePublic adds a reader permission for
 * anyone. Each call first asks the provider to make sure a token exists, then builds the
 * Authorization header from the token type and token, and runs the request on a new Apache
 * DefaultHttpClient.
 */
package com.prilelia.common.http.drive;

import app.content.UiUtils;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.account.OAuth2Provider;
import com.prilelia.common.json.googledrive.GoogleDriveFile;
import com.prilelia.common.json.googledrive.GoogleDriveFileList;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Simple Google Drive client, mostly using REST
 */
public final class GoogleDriveClient {
	private OAuth2Provider auth;
	private ConvertTranslations translations;
	private String apiKey;

	public GoogleDriveClient(OAuth2Provider auth, ConvertTranslations translations, String apiKey) {
		this.auth = auth;
		this.translations = translations;
		this.apiKey = apiKey;
	}

	/**
	 * List the files matching a query
	 * @param nextPageToken To fetch the file list page by page
	 * @param query The URL encoded search query
	 * @return The list of matching files and folders
	 */
	@SneakyThrows
	public List<DriveFileNode> listFiles(String nextPageToken, final String query) {
		// forceNew is false, so an existing token can be reused.
		auth.authenticateOAuth2(new UiUtils(), false);
		// The fields parameter limits the response to these properties; query is appended raw, so
		// callers must URL-encode it.
		String url = "https://www.googleapis.com/drive/v3/files?key=" + apiKey +
				"&fields=" + URLEncoder.encode("nextPageToken,files(id,name,mimeType,modifiedTime,version,size,webContentLink,webViewLink,iconLink,permissions(type,role),shared)", "utf-8")
				+ "&orderBy=name" +
				"&q=" + query;

		// The first call passes null, so no pageToken is sent and the first page is returned.
		if (!StringUtils.isBlank(nextPageToken)) {
			url += "&pageToken=" + URLEncoder.encode(nextPageToken, "utf-8");
		}

		HttpGet get = new HttpGet(url);

		// The header value is the token type, one space, then the access token.
		get.addHeader("Authorization", auth.getOauth2tokentype() + " " + auth.getOauth2accesstoken(new UiUtils()));

		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(get);

		// Any other status, including other 2xx codes, ends in an exception carrying the reason
		// phrase.
		if (response.getStatusLine().getStatusCode() == 200) {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode node = objectMapper.readTree(response.getEntity().getContent());
			// Set before readValue, so Drive properties missing from GoogleDriveFileList are
			// ignored.
			objectMapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
			GoogleDriveFileList fileList = objectMapper.readValue(node, GoogleDriveFileList.class);
			List<DriveFileNode> files = new ArrayList<>();
			for (GoogleDriveFile f : fileList.files) {
				files.add(new DriveFileNode(f, this));
			}
			// Each further page is fetched by a recursive call and appended, so the result holds
			// all pages in order; recursion depth grows by one per page.
			if (!StringUtils.isBlank(fileList.nextPageToken)) {
				files.addAll(this.listFiles(fileList.nextPageToken, query));
			}
			return files;
		}

		// SneakyThrows lets this checked Exception escape without a throws clause.
		throw new Exception(response.getStatusLine().getReasonPhrase());
	}

	@SneakyThrows
	public final void makePublic(String id) {
		auth.authenticateOAuth2(new UiUtils(), false);
		String url = "https://www.googleapis.com/drive/v3/files/" + id + "/permissions?key=" + apiKey;

		HttpPost post = new HttpPost(url);

		post.addHeader("Authorization", auth.getOauth2tokentype() + " " + auth.getOauth2accesstoken(new UiUtils()));
		post.addHeader("Content-Type", "application/json");

		// Grants reader access to anyone who has the link, with allowFileDiscovery set to false.
		String payload = "{\"role\":\"reader\", \"type\":\"anyone\", \"allowFileDiscovery\": false}";

		HttpEntity entity = new StringEntity(payload, "utf-8");
		post.setEntity(entity);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(post);

		// Only the status decides success; the body is drained into a buffer that is never read.
		if (response.getStatusLine().getStatusCode() == 200) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			response.getEntity().writeTo(bo);
			response.getEntity().consumeContent();
		} else {
			throw new Exception(response.getStatusLine().getReasonPhrase());
		}
	}
}
