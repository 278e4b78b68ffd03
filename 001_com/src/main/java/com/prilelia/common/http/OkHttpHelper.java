package com.prilelia.common.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;

import com.prilelia.notshared.AppSettings;

/**
 * OkHttp Helper
 */
public final class OkHttpHelper {

	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
	/**
	 * A cached client is reused only while proxySettings() still returns the key it was built
	 * with.
	 */
	private static OkHttpClient clientCache;
	private static String proxyKey;

	private static OkHttpClient trustAllClient;

	private static String trustAllKey;

	/**
	 * Fetch the content of an URL.
	 *
	 * @param url           The URL
	 * @param authorization HTTP Authorization header value
	 * @return The URL content, exception if not successfully responded
	 * @throws IOException Could not fetch or parse the content
	 */
	@SneakyThrows
	public static String getBody(String url, String authorization) {
		OkHttpClient client = getClient();

		Response response = client.newCall(buildRequest(url, authorization).build()).execute();
		// A 404 raises HttpStatusException carrying the code. Any other non-2xx raises a plain
		// IOException. Both are thrown undeclared through @SneakyThrows.
		if (response.code() == 404) {
			response.close();
			throw new HttpStatusException("HTTP 404 not found", 404);
		}
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("Not successful: " + url);
		}
		ResponseBody body = response.body();
		// Stays null when the response has no body.
		String content = null;
		if (body != null) {
			content = body.source().readString(StandardCharsets.UTF_8);
			body.close();
		}

		return content;
	}

	/**
	 * Unlike getBody, the status code is not checked. The body is returned for any response, or
	 * null if there is none.
	 */
	public static String postBytes(String url, String authorization, byte[] content, MediaType mediaType) throws IOException {
		OkHttpClient client = getClient();

		Request.Builder requestBuilder = buildRequest(url, authorization);
		requestBuilder.post(RequestBody.create(mediaType, content));
		Response response = client.newCall(requestBuilder.build()).execute();

		ResponseBody body = response.body();
		String responseContent = null;
		if (body != null) {
			responseContent = body.source().readString(StandardCharsets.UTF_8);
			body.close();
		}
		return responseContent;
	}

	public static Request.Builder buildRequest(String url, String authorization) {
		Request.Builder requestBuilder = new Request.Builder().addHeader("User-Agent", "PrileLiaDesktop (gzip)").url(url);
		if (authorization != null) {
			requestBuilder.addHeader("Authorization", authorization);
		}
		return requestBuilder;
	}

	/**
	 * Builds a key from every proxy setting, e.g. "true;3128;host;user;pass". A change to any one
	 * of them rebuilds the cached clients.
	 */
	private static String proxySettings() {
		return AppSettings.getBoolean("useproxy", false) + ";" +
				AppSettings.getInteger("proxyport", 8080) + ";" +
				AppSettings.getString("proxyhost") + ";" +
				AppSettings.getString("proxyuser") + ";" +
				AppSettings.getString("proxypassword");
	}

	/**
	 * @return A static OkHttpClient instance (cached, timeouts set up)
	 */
	@NotNull
	public static synchronized OkHttpClient getClient() {
		// Synchronized so concurrent callers share one client. A changed proxy key replaces the
		// old client.
		if (clientCache != null && StringUtils.equals(OkHttpHelper.proxyKey, proxySettings())) {
			return clientCache;
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		applyTimeouts(builder);
		builder = applyProxy(builder);
		clientCache = builder.build();
		proxyKey = proxySettings();
		return clientCache;
	}

	private static void applyTimeouts(OkHttpClient.Builder builder) {
		// The same 145-second limit applies to connecting, reading and writing.
		builder
			.connectTimeout(145, TimeUnit.SECONDS)
			.readTimeout(145, TimeUnit.SECONDS)
			.writeTimeout(145, TimeUnit.SECONDS)
			.followRedirects(true);
	}

	/**
	 * Insecure client.
	 * @return OkHttpClient instance that trusts ALL certificates, does not verify hostname either
	 */
	@NotNull
	public static synchronized OkHttpClient getTrustAllClient() {
		// Cached separately from clientCache under its own key, so each client follows proxy
		// changes on its own.
		if (trustAllClient != null && StringUtils.equals(OkHttpHelper.trustAllKey, proxySettings())) {
			return trustAllClient;
		}

		// newBuilder keeps the trust-all socket factory and hostname verifier while the timeouts
		// and proxy are added.
		OkHttpClient.Builder builder = createTrustAllClient().newBuilder();
		applyTimeouts(builder);
		builder = applyProxy(builder);
		trustAllClient = builder.build();
		OkHttpHelper.trustAllKey = proxySettings();
		return trustAllClient;
	}

	/**
	 * If selected in the proxy settings, reroute traffic over that proxy and maybe user and password as well
	 * @param builder OkHttp builder
	 * @return OkHttp builder
	 */
	private static OkHttpClient.Builder applyProxy(OkHttpClient.Builder builder) {
		if (AppSettings.getBoolean("useproxy", false)) {
			Integer proxyPort = AppSettings.getInteger("proxyport", 8080);
			// The port defaults to 8080 when unset.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(AppSettings.getString("proxyhost"), proxyPort));
			builder = builder.proxy(proxy);
			// Proxy authentication is attached only when a user name is set.
			if (!StringUtils.isBlank(AppSettings.getString("proxyuser"))) {
				builder = builder.proxyAuthenticator((route, response) -> {
					// The user and password are read each time the authenticator runs, not when
					// the client is built.
					String credential = Credentials.basic(AppSettings.getString("proxyuser"), AppSettings.getString("proxypassword"));
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				});
			}
		}
		return builder;
	}

	/**
	 * URL encode (%20 instead of +)
	 * @param url Uncoded URL
	 * @return Encoded URI
	 */
	public static String urlEncode(String url) {
		// Null passes through as null.
		if (url == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder();

		// Only these ASCII characters and all non-ASCII ones are escaped. Others, such as letters
		// and '~', stay as they are. A space becomes %20, never +.
		String chars = " %$&+,/:;=?@<>#%";

		for (int character : url.codePoints().toArray()) {
			// special or non-ASCII char, need to encode in Hex
			if (character >= 0x80 || chars.indexOf(character) >= 0) {
				// Each UTF-8 byte is escaped separately, e.g. 'é' gives bytes C3 A9 and so
				// "%C3%A9". Code points above U+FFFF take four bytes.
				for (byte utf8Byte : new String(Character.toChars(character)).getBytes(StandardCharsets.UTF_8)) {
					encoded.append('%');
					// Masking with 0xFF turns the signed byte into 0-255 first: 0xC3 is -61 as a
					// byte and 195 once masked, giving digits 12 and 3.
					encoded.append(OkHttpHelper.hexDigit((utf8Byte & 0xFF) / 16));
					encoded.append(OkHttpHelper.hexDigit((utf8Byte & 0xFF) % 16));
				}
				continue;
			}

			// normal char
			encoded.appendCodePoint(character);
		}

		return encoded.toString();
	}

	private static char hexDigit(int number) {
		// Expects 0-15 and yields upper-case hex: 10 maps to 'A' and 15 to 'F'.
		return (char) ((number < 10) ? (number + '0') : (number + 'A' - 10));
	}

	public static boolean isEnabled() {
		return true;
	}

	/**
	 * @param json JSON
	 * @param clazz The class to be deserialized to
	 * @param <T> The class to be deserialized to
	 * @return The requested object
	 * @throws IOException The body was not in the expected format
	 */
	@NotNull
	public static <T> T parseJson(String json, Class<T> clazz) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode node = objectMapper.readTree(json);
		// Must come before readValue so properties missing from clazz are skipped instead of
		// failing.
		objectMapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		return objectMapper.readValue(node, clazz);
	}

	/**
	 * The client accepts any certificate chain and any hostname. It has none of the timeouts or
	 * proxy that getTrustAllClient adds.
	 */
	public static OkHttpClient createTrustAllClient() {
		try {
			// Create a trust manager that does not validate certificate chains

			final TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllCertificates() };

			// Install the all-trusting trust manager
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			// Create an ssl socket factory with our all-trusting manager
			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
			builder.hostnameVerifier(new AcceptAllHostnameVerifier());

			return builder.build();
		} catch (Exception e) {
			// Any setup failure, such as an unavailable protocol, surfaces unchecked.
			throw new RuntimeException(e);
		}
	}
}
