/*
 * Wraps an attachment list reply together with any error object it carries.
 */
package com.prilelia.common.exchange.json

class ResultGraphAttachmentsList {

    var value: List<GraphAttachment>? = null;

    var error: GraphAPIError? = null;

}
