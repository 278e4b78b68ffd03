/*
 * Returns a body part's content, re-reading it as UTF-8 text when JavaMail yields a raw base64
 * decoder stream or rejects the declared charset.
 */
package com.prilelia.desktop.view.mails

import com.sun.mail.util.BASE64DecoderStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import javax.mail.BodyPart
import kotlin.io.readText

/**
 * Reads the content of a mail body part, decoding base64 streams as UTF-8 text
 */
class MailPartTextReader(private val part: BodyPart) : () -> Any {
    override fun invoke(): Any {
        try {
            val content = part.content
            if (content is BASE64DecoderStream) {
                val inStream = InputStreamReader(part.dataHandler.dataSource.inputStream, "utf-8")
                return inStream.readText()
            }
            return content
        } catch(e: UnsupportedEncodingException) {
            val inStream = InputStreamReader(part.dataHandler.dataSource.inputStream, "utf-8")
            return inStream.readText()
        } catch(e: Exception) {
            e.printStackTrace()
        }
        // Reached only after any other exception has been printed; callers then receive Unit
        // instead of content, since the return type allows no null.
        return Unit
    }
}
