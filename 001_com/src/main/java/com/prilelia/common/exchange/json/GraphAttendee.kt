/*
 * A meeting attendee as bound from JSON, with its address, response status and proposed time.
 */
package com.prilelia.common.exchange.json

class GraphAttendee {
    var emailAddress:GraphEmailAddress? = null
    var proposedNewTime:GraphTimeSlot? = null
    var status:GraphResponseStatus? = null
    var type:String? = null

}
