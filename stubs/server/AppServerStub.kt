// Stands in for the vendor's app server (appserver.example/AppServer/cg/), which links phones to a desktop account:
// createaccount gives a new account id per call; a phone registers itself to an account with a POST of
// {userAccountID, name, deviceType} to device (the stand-in gives its notificationID); devices lists an account's
// devices and a DELETE of device removes one; a new account and each notification are printed; sendnotification records the notification for the device and answers as Firebase does: success, or failure for a device the account does not have. All in memory.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.JsonNode
import java.util.UUID

class AppServerStub : Stub {
    override val routes = listOf("appserver.example/AppServer/cg/")

    /** The devices of each account id made here: name, notificationID, deviceType, creationDate. */
    val devices = LinkedHashMap<String, MutableList<Map<String, Any>>>()

    /** The notifications sent, by the notificationID of their device. */
    val notifications = LinkedHashMap<String, MutableList<JsonNode>>()

    @Synchronized
    override fun handle(call: Call) {
        val accountDevices = devices[call.query["userAccountID"]]
        when (call.path.removePrefix("/AppServer/cg/") + " " + call.method) {
            "createaccount GET" -> call.json(mapOf("userAccountID" to UUID.randomUUID().toString().also { devices[it] = ArrayList(); println("Account $it created") }))
            "devices GET" -> if (accountDevices == null) call.respond(404) else call.json(mapOf("devices" to accountDevices))
            "device POST" -> call.json(register(call.json.path("userAccountID").textValue(), call.json.path("name").textValue(),
                call.json.path("deviceType").textValue() ?: "ANDROID") ?: return call.respond(404))
            "device DELETE" -> {
                accountDevices?.removeIf { it["notificationID"] == call.query["notificationID"] }
                call.respond(204)
            }
            "sendnotification POST" -> {
                val id = call.json.path("notificationID").textValue()
                val known = devices[call.json.path("userAccountID").textValue()]?.any { it["notificationID"] == id } == true
                if (known) notifications.getOrPut(id) { ArrayList() }.add(call.json).also { println("Notification for device $id: ${call.json}") }
                call.json(mapOf("success" to known, "failure" to !known,
                    "results" to listOf(if (known) mapOf("message_id" to UUID.randomUUID().toString()) else mapOf("error" to "NotRegistered"))))
            }
            else -> call.respond(404)
        }
    }

    /** Registers a phone to the account, as the phone app does; @return the device, or null for an unknown account. */
    @Synchronized
    fun register(accountId: String?, name: String?, deviceType: String): Map<String, Any>? {
        val device = mapOf("name" to name.orEmpty(), "notificationID" to UUID.randomUUID().toString(),
            "deviceType" to deviceType, "creationDate" to System.currentTimeMillis())
        return device.takeIf { devices[accountId]?.add(it) == true }
    }
}
