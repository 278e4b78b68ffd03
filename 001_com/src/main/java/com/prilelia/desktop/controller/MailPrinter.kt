/*
 * Builds one HTML page from a mail and hands it to the HTML printer. The page holds a table of
 * From, To, Cc, subject and date rows, then a rule, then the body.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.stage.Window
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils

/**
 * Prints a mail message: its headers, then its content.
 */
object MailPrinter {

    /**
     * @throws com.prilelia.desktop.foundation.ConfigException if no printer is set up
     */
    @JvmStatic
    fun printMail(message: MailMessage, owner: Window, programSettings: LayoutContext) {
        val bundle = programSettings.bundle
        val html = StringBuilder("<table>")
        addHeader(html, bundle.getString("mailFrom"), message.mailFrom)
        addHeader(html, bundle.getString("mailTo"), message.mailTo)
        addHeader(html, bundle.getString("mailCc"), message.mailCc)
        addHeader(html, bundle.getString("subject"), message.subject)
        // The date row has no title and uses the default locale's date-time format; a missing date
        // leaves the row out.
        addHeader(html, "", message.mailDateAsDate?.let { java.text.DateFormat.getDateTimeInstance().format(it) })
        html.append("</table><hr>")
        // The HTML body is inserted as it is; the plain text is converted to HTML only when there
        // is no HTML body.
        html.append(message.bodyHtml ?: AppUtils.textToHtml(message.bodyPlain))
        HtmlPrinterCompanion.printHtml(html.toString(), owner, StringUtils.defaultIfBlank(message.subject, "mail"), null)
    }

    private fun addHeader(html: StringBuilder, title: String, value: String?) {
        // Blank or null values produce no row. Title and value are HTML-escaped, so angle brackets
        // in an address print as text.
        if (!StringUtils.isBlank(value)) {
            html.append("<tr><td><b>").append(StringEscapeUtils.escapeHtml(title)).append("</b></td><td>")
                .append(StringEscapeUtils.escapeHtml(value)).append("</td></tr>")
        }
    }
}
