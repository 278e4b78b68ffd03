/*
 * Holder for an attachment item's metadata, where every field is nullable and unset by default.
 */
package com.prilelia.common.exchange.json

class GraphAttachmentItem {
    var attachmentType:String? = null
    var name:String? = null
    var size:Int? = null
    var contentId:String? = null
    var contentType:String? = null
    var isInline:Boolean? = null
}
