/*
 * Calendar properties as bound from Graph JSON, all nullable so that absent keys stay null.
 */
package com.prilelia.common.exchange.json

class GraphCalendar {
    var allowedOnlineMeetingProviders:Array<String>? = null
    var canEdit:Boolean? = null
    var canShare:Boolean? = null
    var canViewPrivateItems:Boolean? = null
    var changeKey:String? = null
    /**
     * Both color and hexColor are kept as the received strings, and no conversion happens here.
     */
    var color:String? = null
    var defaultOnlineMeetingProvider:String? = null
    var hexColor:String? = null
    var id:String? = null
    var isDefaultCalendar:Boolean? = null
    var isRemovable:Boolean? = null
    var isTallyingResponses:Boolean? = null
    var name:String? = null
    var owner:GraphEmailAddress? = null

}
