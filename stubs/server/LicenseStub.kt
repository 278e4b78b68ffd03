// Stands in for the vendor's licence server (www.appvendor.example/android/store/desktop/createaccount_v2.php).
// It ALWAYS refuses: whatever account, language or build asks, the answer is licensestate 0 (no licence), with the
// server's time. It keeps each request's parameters, so that one can see that the program asked.
package com.prilelia.stubs

import java.util.Collections

class LicenseStub : Stub {
    override val routes = listOf("www.appvendor.example/android/store/desktop/createaccount_v2.php")

    /** The query parameters of every licence request (userAccountID, language, build, type). */
    val requests: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    override fun handle(call: Call) {
        requests.add(call.query)
        call.json(mapOf("currentdate" to System.currentTimeMillis().toString(), "licensestate" to 0))
    }
}
