package com.prilelia.desktop.model

import java.io.IOException

/**
 * The OAuth2 refresh token could not be exchanged for a new access token.
 */
class TokenRefreshException : IOException("Could not refresh the access token")
