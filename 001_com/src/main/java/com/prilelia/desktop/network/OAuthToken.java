package com.prilelia.desktop.network;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The answer of an OAuth2 token endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthToken {

	@JsonProperty("access_token")
	public String accessToken;

	@JsonProperty("refresh_token")
	public String refreshToken;

	/** Seconds until the access token expires. */
	@JsonProperty("expires_in")
	public int expiresIn;

	@JsonProperty("token_type")
	public String tokenType;
}
