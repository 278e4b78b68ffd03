/*
 * Extends the attachment type with an error field for error replies.
 */
package com.prilelia.common.exchange.json

class ResultGraphAttachment : GraphAttachment() {

    var error: GraphAPIError? = null;

}
