/*
 * Attachment metadata bound from Graph JSON, declared open so subtypes can add fields.
 */
package com.prilelia.common.exchange.json

open class GraphAttachment{
    var contentType:String? = null
    var id:String? = null
    var isInline:Boolean? = null
    var lastModifiedDateTime:String? = null
    var name:String? = null
    var size:Int? = null
}
