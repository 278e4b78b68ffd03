/*
 * A calendar group as bound from JSON, with its name, class id, change key and id.
 */
package com.prilelia.common.exchange.json

class GraphCalendarGroup {
    var name:String? = null
    var classId:String? = null
    var changeKey:String? = null
    var id:String? = null
}
