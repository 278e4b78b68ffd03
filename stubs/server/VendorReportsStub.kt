// Stands in for the vendor's collectors of what the program reports: the statistics (stats.vendor.example/collect,
// page views and events) and the deadlock report (www.app.example/android/acra/acra.php). Each posted form is kept.
package com.prilelia.stubs

import java.util.Collections

class VendorReportsStub : Stub {
    override val routes = listOf("stats.vendor.example/collect", "www.app.example/android/acra/acra.php")

    /** The forms posted, each with "host" added. */
    val reports: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    override fun handle(call: Call) {
        reports.add(call.form + ("host" to call.header("Host")!!.substringBefore(':')))
        call.respond(200)
    }
}
