// Stands in for Microsoft sign-in (login.microsoftonline.com, v2.0 endpoints): the authorize page sends the browser
// straight back to redirect_uri with a fresh code, the token endpoint exchanges the code or a refresh token for an
// access token, as the Google sign-in stand-in does. The Microsoft stand-ins accept only the tokens given out here.
package com.prilelia.stubs

class MicrosoftOAuthStub : GoogleOAuthStub("prilelia.user@outlook.com") {
    override val routes = listOf("login.microsoftonline.com/common/oauth2/v2.0/")
}
