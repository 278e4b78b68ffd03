/*
 * Holds an upload session reply: the target URL, its expiry, the ranges still expected, or an
 * error.
 */
package com.prilelia.common.exchange.json

class ResultGraphCreateUploadSession {

    var uploadUrl: String? = null;

    var expirationDateTime: String? = null;

    var nextExpectedRanges: Array<String>? = null;

    var error: GraphAPIError? = null;

}
