package com.prilelia.common.exchange.json

/**
 * Body of the createUploadSession request for large attachments.
 */
class GraphCreateUploadSession {

    var attachmentItem: GraphAttachmentItem? = null

}
