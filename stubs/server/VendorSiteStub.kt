// Stands in for the vendor's web pages: www.prilelia.com (the update check's version file
// desktop/download/[alpha/|beta/]version14_linux.json, one for every channel), www.vendor.example (news page, features
// and privacy pages, help videos) and the account page on www.appvendor.example, served from the files under
// stubs/server/files/<host>/<path>. Each help video the program plays (videos/video_*.m4v) is the one blank
// placeholder videos/blank.m4v. Ranges are served for the video player.
package com.prilelia.stubs

import java.io.File

/** The stand-ins' data files: stubs/server/files, found beside stubs/target of the hosts file. */
val STUB_FILES = File(System.getProperty("jdk.net.hosts.file") ?: "stubs/target/hosts").absoluteFile.parentFile.parentFile.resolve("server/files")

class VendorSiteStub : Stub {
    override val routes = listOf("www.prilelia.com/desktop/download/", "www.vendor.example/", "www.appvendor.example/android/store/desktop/")

    private val videos = setOf("video_layout.m4v", "video_createevent.m4v", "video_templates.m4v")

    override fun handle(call: Call) {
        val path = call.path.replace(Regex("/(alpha|beta)/(version\\w+\\.json)$"), "/$2")
            .replace(Regex("/videos/(video_\\w+\\.m4v)$")) { if (it.groupValues[1] in videos) "/videos/blank.m4v" else it.value }
        val file = STUB_FILES.resolve(call.header("Host")!!.substringBefore(':') + path)
        if (!file.isFile || ".." in path) return call.respond(404)
        val type = when (file.extension) { "json" -> "application/json"; "m4v" -> "video/x-m4v"; else -> "text/html; charset=utf-8" }
        if (call.method == "HEAD") return call.respond(200, contentType = type)
        val bytes = file.readBytes()
        // Only the start of the range is read: the end is ignored and the rest of the file is
        // sent, and a suffix range ("bytes=-500") gets the whole file with 200.
        val from = call.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        if (from == null) return call.respond(200, bytes, type)
        call.exchange.responseHeaders.set("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        call.respond(206, bytes.copyOfRange(from, bytes.size), type)
    }
}
