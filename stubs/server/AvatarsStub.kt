// Stands in for the sender pictures of the mail view: the Picasa Web Albums user entry of picasaweb.google.com
// (with its thumbnail) and the Gravatar of www.gravatar.com/avatar/<md5 of the address> (404 for an unknown one,
// as d=404 asks). Who has a picture where is in files/avatars.txt (service;address); the pictures are placeholder PNGs.
package com.prilelia.stubs

import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest

class AvatarsStub : Stub {
    override val routes = listOf("picasaweb.google.com/data/", "www.gravatar.com/avatar/")

    val avatars = File(FILES, "avatars.txt").readLines().filter { it.isNotBlank() }.map { it.substringBefore(';') to it.substringAfter(';') }

    override fun handle(call: Call) {
        val key = URLDecoder.decode(call.path.substringAfterLast('/'), "UTF-8").removeSuffix(".png")
        val address = avatars.firstOrNull { (service, address) ->
            if (call.path.startsWith("/avatar/")) service == "gravatar" && md5(address) == key else service == "picasaweb" && address == key
        }?.second ?: return call.respond(404)
        when {
            call.path.startsWith("/data/entry/api/user/") -> call.json(mapOf("entry" to mapOf(
                "gphoto\$thumbnail" to mapOf("\$t" to "https://picasaweb.google.com/data/thumbnail/$address.png"),
                "author" to listOf(mapOf("uri" to mapOf("\$t" to "https://picasaweb.google.com/$address"))))))
            else -> call.respond(200, placeholderPng(address, 64), "image/png")
        }
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
