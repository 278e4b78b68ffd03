// Stands in for the public holiday calendars of Settings > Holidays on www.publiccalendars.example: the list of
// groups publiccalendars4.json, each group's list of calendars and the ICS files they name, all served as they are
// from files/holidays/.
package com.prilelia.stubs

import java.io.File

class HolidaysStub : Stub {
    override val routes = listOf("www.publiccalendars.example/")

    override fun handle(call: Call) {
        val file = File(FILES, "holidays/" + call.path.substringAfterLast('/'))
        if (!file.isFile) return call.respond(404)
        call.respond(200, file.readBytes(), if (file.name.endsWith(".ics")) "text/calendar; charset=utf-8" else "application/json; charset=utf-8")
    }
}
