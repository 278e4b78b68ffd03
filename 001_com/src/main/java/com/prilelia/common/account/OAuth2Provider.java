package com.prilelia.common.account;

import app.content.UiUtils;

/**
 * Represents a provider for an OAuth 2 Access Token.
 */
public interface OAuth2Provider {

	/**
	 * Makes sure that an OAuth 2 Access Token is available.
	 */
	void authenticateOAuth2(UiUtils uiUtils, boolean forceNew);
	
	/**
	 * @return the OAuth 2 access token
	 */
	String getOauth2accesstoken(UiUtils uiUtils);

	/**
	 * @return the OAuth 2 token type
	 */
	String getOauth2tokentype();

}
