// Stands in for the icon downloads of Settings > Icons: the icon lists of downloads.example/icons/ (icons.txt,
// iconse1.txt: one icon URL a line, read from files/icons/), the icons they name on www.app.example/icons/ and the
// Google Calendar icons of www.google.com/googlecalendar/icons/. Each icon is a small PNG drawn from its name.
package com.prilelia.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The folder of the stand-ins' data files (the tests run in 001_com, the server by hand in the work tree). */
val FILES = File("../stubs/server/files").takeIf { it.isDirectory } ?: File("stubs/server/files")

/** A size x size PNG of one colour that stands for [name] (the same name gives the same picture). */
fun placeholderPng(name: String, size: Int = 32): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    graphics.color = Color(Color.HSBtoRGB((name.hashCode() and 0xff) / 255f, 0.6f, 0.9f))
    graphics.fillOval(1, 1, size - 2, size - 2)
    graphics.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

class IconsStub : Stub {
    override val routes = listOf("downloads.example/icons/", "www.app.example/icons/", "www.google.com/googlecalendar/icons/")

    override fun handle(call: Call) {
        val name = call.path.substringAfterLast('/')
        val list = File(FILES, "icons/$name")
        when {
            name.endsWith(".txt") && list.isFile -> call.respond(200, list.readBytes(), "text/plain")
            // Any .png name gets a generated picture; no icon name ever gives 404 here.
            name.endsWith(".png") -> call.respond(200, placeholderPng(name), "image/png")
            else -> call.respond(404)
        }
    }
}
