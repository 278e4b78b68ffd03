/*
 * Collects shared helpers for the desktop client: cleaning and converting mail HTML, formatting
 * addresses and names, parsing XML and JSON, exporting contacts as vCard or CSV, copying, zipping
 * and deleting files, and wiring JavaFX controls such as date pickers, combo boxes, fonts and
 * window placement. Everything sits in one singleton object; besides its lazily built icon loaders
 * and font names it keeps no state, and the methods work on their arguments and on services such
 * as PropertyUtils, MailManager and Database. The emailfonts setting is read both when mail HTML
 * fonts are swapped and when bold or light fonts are made on Linux, and for any positive value
 * both paths pick the family by the same rule. Helpers that show dialogs take a LayoutContext for
 * the resource bundle and database, and the two private extension functions at the end supply the
 * focus listeners that addDatePickerFocusHandler and attachSelectAllHandler install.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.prilelia.desktop.controller

import app.content.UiUtils
import com.android.i18n.addressinput.AddressData
import com.android.i18n.addressinput.FormOptions
import com.android.i18n.addressinput.FormatInterpreter
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.common.formatting.HtmlToText
import com.prilelia.common.formatting.MimeTypes
import com.prilelia.common.formatting.SyncMarker
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.controller.settings.SettingsMailAccountsController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ObservableListUtils
import com.prilelia.desktop.foundation.WindowHelper
import com.prilelia.desktop.foundation.contacts.EmailItemList
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.oauth2.EventListEntry
import com.prilelia.desktop.network.GoogleTasksManager
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.VCardConverter
import com.prilelia.desktop.network.mail.MailAttachments
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.icsimport.LineReader
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.notshared.LogMemSync

import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.property.Uid

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringReader
import java.io.StringWriter
import java.lang.reflect.Field
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import java.util.regex.Pattern
import java.util.zip.ZipOutputStream

import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.input.KeyEvent
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.stage.FileChooser
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.Window

import javax.mail.MessagingException
import javax.mail.internet.ContentType
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeUtility
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kotlin.jvm.JvmStatic

import okhttp3.Request

import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.SystemUtils
import org.apache.commons.text.StringEscapeUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import org.jsoup.Jsoup
import org.jsoup.nodes.DataNode
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import org.jsoup.select.NodeTraversor

import sun.security.provider.certpath.SunCertPathBuilderException

/**
 * A Kotlin object is a single shared instance; members marked JvmStatic can also be called from
 * Java as static methods of AppUtils.
 */
object AppUtils {

    /**
     * Each icon property is a lazy delegate: its loader is built on the first read and that same
     * instance is returned afterwards, and the default lazy mode synchronises the first build
     * across threads.
     */
    val iconMail by lazy { FileIconLoader() }

    val iconCalendar by lazy { PdfIconLoader() }

    val iconContact by lazy { IcsIconLoader() }

    val iconTask by lazy { XlsIconLoader() }

    val iconCheck by lazy { DocIconLoader() }
    val iconDelete by lazy { PptIconLoader() }
    val iconEdit by lazy { TnefIconLoader() }
    val iconRefresh by lazy { ZipIconLoader() }
    val iconSearch by lazy { MailIconLoader() }
    val iconSend by lazy { InboxIconLoader() }
    private val iconOutbox by lazy { OutboxIconLoader() }
    val iconFolder by lazy { DraftIconLoader() }
    val iconStar by lazy { OutboxIconLoader2() }


    val iconSettings by lazy { AnsweredIconLoader() }
    val iconWarning by lazy { ForwardedIconLoader() }
    val iconInfo by lazy { SpamIconLoader() }
    val iconClose by lazy { StarredIconLoader() }
    val iconAdd by lazy { TrashIconLoader() }
    val iconUser by lazy { NotEditableIconLoader() }


    /**
     * Echoes the child process's standard output line by line to this process's stdout, then
     * blocks until the child exits; standard error is never read here.
     */
    @JvmStatic
    fun printProcessOutput(process: Process)
            {
        // The reader decodes the child's output with the platform default charset, since no
        // charset is given to InputStreamReader.
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        for (line in reader.lines()) {
            println(line)
        }

        reader.close()

        // waitFor comes only after the output has been drained; waiting first could stall a child
        // that blocks on a full output pipe.
        process.waitFor()
    }



    /**
     * Joins the names of reflected fields with commas, skipping every name that starts with an
     * underscore: fields pk, _attachments and subject give "pk,subject", and an empty list gives
     * an empty string.
     */
    fun joinFieldNames(fields: List<Field>)
            = fields.filter { ! it.name.startsWith("_") }.joinToString(",") { it.name }



    /**
     * Repeats the same text count times with commas between, so ("?", 3) gives "?,?,?"; a count of
     * zero or below gives an empty string.
     */
    fun repeatWithComma(text: String, count: Int)
            = (0 until count).joinToString(",") { text }

    /**
     * Rewrites the subtree under mainnode in place, recursing into each child before inspecting
     * that child itself; mainnode is only walked, never patched. STYLE text and inline style
     * attributes use plain case-insensitive substring replacement, so a name inside a longer
     * family name is replaced as well, while FONT face attributes are changed only when the whole
     * value equals the old name, case ignored.
     */
    private fun replaceFontInNode(mainnode: Node, replaceFontName: String, withFontName: String) {
        for (node in mainnode.childNodes()) {
            // Depth first
            replaceFontInNode(node, replaceFontName, withFontName)
            if (StringUtils.equalsIgnoreCase(node.nodeName(), "STYLE")) {
                for (dataNode in node.childNodes().filterIsInstance<DataNode>()) {
                    dataNode.wholeData = dataNode.wholeData.replace(replaceFontName, withFontName, ignoreCase = true)
                }
            }
            else if (StringUtils.equalsIgnoreCase(node.nodeName(), "FONT") && StringUtils.equalsIgnoreCase(node.attr("face"), replaceFontName)) {
                node.attributes().put("face", withFontName)
            }
            // The inline style attribute is checked on every node, FONT and STYLE elements
            // included, so one element can be patched in two places.
            if (node.hasAttr("style")) {
                val style = node.attr("style")
                node.attributes().put("style", style.replace(replaceFontName, withFontName, ignoreCase = true))
            }
        }
    }

    /**
     * Parses the HTML, swaps common font family names and serialises it again. With emailfonts at
     * zero or below the document is only parsed and re-serialised; a value of 2 maps the sans
     * families to one replacement and any other positive value to the other.
     */
    fun replaceEmailFonts(currentWebViewContent: String): String {
        val doc = parseHtml(currentWebViewContent)

        // An unset property reads as 1, so replacement is on by default.
        val emailfonts = PropertyUtils.getIntegerProperty("emailfonts", 1)
        if (emailfonts > 0) {
            val replaceBaseFontName = if (emailfonts == 2) "Heebo" else "Roboto"
            replaceFontInNode(doc, "Open Sans", replaceBaseFontName)
            replaceFontInNode(doc, "Calibri", replaceBaseFontName)
            replaceFontInNode(doc, "Sans-Serif", replaceBaseFontName)
            replaceFontInNode(doc, "Source Sans Pro", replaceBaseFontName)
            replaceFontInNode(doc, "Arial", replaceBaseFontName)
            replaceFontInNode(doc, "TrebuchetMS", replaceBaseFontName)

            // The serif names are all mapped to one fixed serif family, whatever positive
            // emailfonts value is set.
            replaceFontInNode(doc, "Merriweather", "Times")
            replaceFontInNode(doc, "Times New Roman", "Times")
            replaceFontInNode(doc, "UICTFontTextStyleBody", "Times")
        }
        // html() keeps the output settings from parseHtml, so the markup comes back without pretty
        // printing or indentation.
        return doc.html()
    }

    /**
     * Returns null for null input and otherwise a new list of clones, each with pk set to 0; an
     * empty list gives an empty list.
     */
    @JvmStatic
    fun copyAttachments(list: List<MailAttachment>?): List<MailAttachment>? {
        if (list == null) {
            return null
        }
        return list.map {
            val attachment = it.clone()
            attachment.pk = 0 // attachments don't share a PK with the original
            attachment
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the stream is left open for the
     * caller to close.
     */
    @JvmStatic fun readStreamToString(inputStream: InputStream)
            = inputStream.readBytes().toString(Charsets.UTF_8)


    /**
     * Null yields an empty string; otherwise every node of the parsed document is visited by an
     * HtmlToText built with a fresh SyncMarker and 0, and the visitor's toString is the result.
     */
    fun htmlToPlainText(s: String?): String {
        if (s == null) return ""
        val cleaner = SyncMarker()
        val doc = parseHtml(s)

        val visitor = HtmlToText(cleaner, 0)
        NodeTraversor(visitor).traverse(doc)

        return visitor.toString()
    }

    /**
     * Produces a tag listing the messages' ids followed by one text block per message, holding its
     * From and Subject lines and then its HTML body as plain text, with the blocks joined by
     * ContactTextUtils.joinObjects.
     */
    fun buildMessagesComment(messages: List<MailMessage>): String {
        val tag = EmailItemList()
        // Collecting into a set first means a message id that appears more than once is added to
        // the tag only once.
        tag.items.addAll(messages.map { it.messageId }.toSet())
        val text = messages.map { """From: ${it.mailFrom}
Subject: ${it.subject}
""" + htmlToPlainText(it.bodyHtml) }

        return tag.tagWithItems("") + ContactTextUtils.joinObjects(text)
    }

    /**
     * Pretty printing is switched off with zero indentation, so html() on the result writes the
     * markup without reformatting it.
     */
    @JvmStatic
    fun parseHtml(s: String?): Document {
        val doc = Jsoup.parse(s)
        val outputSettings = doc.outputSettings().indentAmount(0).prettyPrint(false)
        return doc.outputSettings(outputSettings)
    }

    /**
     * Writes the attachment bytes to a new temp file and returns its URI. The text passed to
     * createTempFile as the suffix is the attachment's filename when one exists, else the suffix
     * MimeTypes gives for the MIME base type, else tmp; ContentType is only parsed when there is
     * no filename.
     */
    @JvmStatic
    fun writeAttachmentToTempFile(mailAttachment: MailAttachment): URI {
        val filename = mailAttachment.findFilename()
        val extension = filename ?: MimeTypes.getSuffixForMimeType(ContentType(mailAttachment.mimeType).baseType)?: "tmp"

        val tempFile = File.createTempFile("attachment", extension)
        // use closes the output stream even when write throws; the temp file itself stays on disk.
        FileOutputStream(tempFile).use { outputStream -> outputStream.write(mailAttachment.data) }
        return tempFile.toURI()
    }

    /**
     * Opens the mail composer and, in its controller callback, fills a new message for the given
     * account with a Fwd: subject, a localised header block and the original body, then hands it
     * to the controller together with the forward flags.
     */
    fun openForwardMail(programSettings: LayoutContext, mail: MailMessage, fkMailAccount: Int, loadImages: Boolean) {
        DialogUtils.openDialog<com.prilelia.desktop.view.mails.MailComposerView>(programSettings.bundle.getString("sendasemail"), "/com/prilelia/desktop/controller/mailcomposer.fxml", programSettings, { controller ->
            val forwardedMessage = MailMessage()
            forwardedMessage.fkMailAccount = fkMailAccount
            forwardedMessage.subject = "Fwd: ${mail.subject}"

            // Header values are HTML-escaped and the date is formatted with the database's date
            // format and time zone; the original HTML body is appended unescaped, and only when
            // there is no HTML body is the plain body escaped with its line breaks kept.
            forwardedMessage.bodyHtml = """<p><br/></p>
<p><br/></p>
<p>---------- ${programSettings.bundle.getString("forwardedmessage")} ----------</p>
<p>${programSettings.bundle.getString("mailFrom")}: ${ContactTextUtils.escapeHtmlWithLineBreaks(formatEmailAddresses(mail.mailFrom))}</p>
<p>${programSettings.bundle.getString("date")}: ${programSettings.db.getDateFormat().format(mail.mailDateAsDate)} ${CalendarEventStore.createTimeFormat(programSettings.db.getTimeZone()).format(mail.mailDateAsDate)}</p>
<p>${programSettings.bundle.getString("subject")}: ${ContactTextUtils.escapeHtmlWithLineBreaks(mail.subject)}</p>
<p>${programSettings.bundle.getString("mailTo")}: ${ContactTextUtils.escapeHtmlWithLineBreaks(formatEmailAddresses(mail.mailTo))}</p>
<p><br/></p>
""" + (mail.bodyHtml ?: ContactTextUtils.escapeHtmlWithLineBreaks(mail.bodyPlain))

            // Attachments are cloned through copyAttachments, so the forward holds its own copies
            // with pk reset to 0.
            forwardedMessage._attachments = copyAttachments(MailAttachments.getAttachments(mail))
            controller.quoteEmail = false
            controller.forwardEmail = true
            controller.originalEmailThatIsBeingForwarded = mail
            controller.ignoreExistingAttachmentsExceptEmbeddedAttachments = false
            controller.forwardLoadImages = loadImages
            controller.setMailMessage(forwardedMessage, false)
        }, false)
    }

    /**
     * Parses a comma-separated address list and rejoins it with ", ", passing each address through
     * AddressFormatter. Null stays null, and text that fails to parse is returned unchanged after
     * its stack trace is printed.
     */
    fun formatEmailAddresses(s: String?)
            = if (s == null) s else {
        try {
            InternetAddress.parse(s).joinToString { AddressFormatter(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            s
        }
    }

    /**
     * Same parsing and fallback as formatEmailAddresses, but each parsed address goes through
     * AddressDisplayName instead.
     */
    fun formatEmailAddressesPlain(s: String?)
            = if (s == null) s else {
        try {
            InternetAddress.parse(s).joinToString { AddressDisplayName(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            s
        }
    }

    /**
     * Only text starting with =? is handed to MimeUtility.decodeWord as an encoded word; any other
     * text passes through unchanged and null becomes an empty string. A malformed encoded word
     * makes decodeWord throw, and that exception reaches the caller.
     */
    fun decodeMimeWord(s: String?) =
        if (s?.startsWith("=?") == true) MimeUtility.decodeWord(s) else s ?: ""


    /**
     * Only the first address from each re-parse is kept, and the round trip goes through the
     * Unicode form so non-ASCII names are read back as text rather than in encoded form.
     */
    fun copyAddresses(arrayRecipients: List<InternetAddress>): MutableList<InternetAddress> {
        return arrayRecipients.map {
            // re-parse each address into a separate instance
            InternetAddress.parse(it.toUnicodeString())[0]
        }.toMutableList()
    }


    /**
     * Each font family name is resolved once, on first use, and reused for the rest of the run.
     */
    val fontNameDefault: String by lazy { DefaultFontFamily() }
    val fontNameLight: String by lazy { FirstAvailableMediumFontFamily() }
    val fontNameAlt: String by lazy { FirstAvailableLightFontFamily() }


    /**
     * Only an emailfonts value of exactly 2 selects the alternative family; 1, 0, negatives and
     * every other value give the default family, which agrees with replaceEmailFonts for any
     * positive value.
     */
    private fun getRobotoFontName(): String {
        val emailfonts = PropertyUtils.getIntegerProperty("emailfonts", 1)
        return if (emailfonts > 0) {
            if (emailfonts == 2) "Heebo" else "Roboto"
        }
        else {
            "Roboto"
        }
    }

    /**
     * On Linux the family from the emailfonts setting is requested in bold weight; on other
     * systems fontNameDefault is used through the Font constructor, which takes no weight
     * argument.
     */
    @JvmStatic
    fun createBoldFont(size: Double)
            = if (SystemUtils.IS_OS_LINUX) Font.font(getRobotoFontName(), FontWeight.BOLD, size) else Font(fontNameDefault, size)

    /**
     * On Linux the setting's family with " Light" appended is requested at light weight; on other
     * systems fontNameAlt is used at its own weight.
     */
    @JvmStatic
    fun createLightFont(size: Double)
            = if (SystemUtils.IS_OS_LINUX) Font.font(getRobotoFontName() + " Light", FontWeight.LIGHT, size) else Font(fontNameAlt, size)

    /**
     * False for an empty list.
     */
    fun hasInboxLabel(labels: List<MailLabel>)
        = labels.any { it.isInboxFolder() }

    /**
     * Creates a local tasks account, registers it with the network service, builds a task list
     * bound to it, then stores and announces the task lists in that order.
     */
    fun addLocalTaskList(programSettings: LayoutContext) {
        val bundle = programSettings.bundle
        val newTaskAccount = TasksAccount()
        newTaskAccount.name = bundle.getString("local")
        newTaskAccount.accountType = TasksAccount.TasksAccountType.LOCAL
        programSettings.db.getNetworkService().accounts.items.add(newTaskAccount)
        // The list is built with newTaskAccount.pk as it reads right after the account was added
        // to the account items, and with a GoogleTasksManager tied to the same account.
        val taskList =
            GTasksList(
                bundle.getString("local"),
                "local",
                GoogleTasksManager(
                    programSettings.db.getNetworkService(), true, newTaskAccount
                ),
                newTaskAccount.pk,
                null
            )
        // The list colour is packed from red, green and blue components into an opaque ARGB value.
        taskList.color = UiUtils.toOpaqueArgb(25, 134, 191)
        programSettings.db.getNetworkService().addTaskList(taskList)
        programSettings.db.getNetworkService().saveTaskLists()
        programSettings.db.getNetworkService().onEntriesUpdated()
    }

    /**
     * True only when the whole rectangle lies inside the visual bounds of a single screen, and
     * visual bounds leave out areas such as a taskbar; a rectangle spread over two screens, or one
     * that pokes past the edge, counts as not visible.
     */
    @JvmStatic
    fun isVisibleOnAnyScreen(x: Double, y: Double, width: Double, height: Double)
            = Screen.getScreensForRectangle(x, y, width, height).any {
        it.visualBounds.contains(Rectangle2D(x, y, width, height))
    }

    /**
     * Serialises a DOM tree without indentation; the DOCTYPE system id is written only when one is
     * given.
     */
    fun domToString(domSource: DOMSource, doctypeSystem: String?): String {
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "no")
        if (doctypeSystem != null) {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctypeSystem)
        }
        val output = StringWriter()
        transformer.transform(domSource, StreamResult(output))
        return output.toString()
    }

    /**
     * Parses XML text with validation off and no DTD grammar or external DTD loading, so parsing
     * does not need the DTD files a document refers to.
     */
    fun parseXml(string: String): org.w3c.dom.Document {
        val dbf = DocumentBuilderFactory.newInstance()
        dbf.isValidating = false
        dbf.isNamespaceAware = true
        dbf.setFeature("http://xml.org/sax/features/namespaces", false)
        dbf.setFeature("http://xml.org/sax/features/validation", false)
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false)
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        val builder = dbf.newDocumentBuilder()
        // Kotlin's toByteArray encodes the text as UTF-8 before it reaches the parser.
        return builder.parse(string.toByteArray().inputStream())
    }

    /**
     * Null input gives null; malformed JSON makes readTree throw to the caller.
     */
    fun parseJson(s: String?): JsonNode? {
        if (s == null) return null
        val mapper = ObjectMapper()
        val jsonNode = mapper.readTree(s)
        mapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
        return jsonNode
    }



    /**
     * Follows nextException, then two cause links, to a certification path failure and reads the
     * issuer name of the first certificate in its adjacency list; true only when that name
     * contains a fixed issuer text, and a null anywhere along the chain gives false.
     */
    fun isAvastCertificateError(e: MessagingException)
            = (e.nextException?.cause?.cause as? SunCertPathBuilderException)?.adjacencyList?.iterator()?.next()?.vertex?.certificate?.issuerDN?.name?.contains("Avast Web/Mail Shield") ?: false

    /**
     * Same chain as isAvastCertificateError, but returns the issuer name itself, or null when any
     * link is missing.
     */
    fun getCertificateIssuer(e: MessagingException)
            = (e.nextException?.cause?.cause as? SunCertPathBuilderException)?.adjacencyList?.iterator()?.next()?.vertex?.certificate?.issuerDN?.name

    /**
     * Turns a comma into a semicolon only when it comes directly after an @; every other character
     * is copied, so "a@,b" becomes "a@;b" while "Doe, Ann <a@b>" is unchanged.
     */
    fun sanitizeAddressList(s: String): String {
        var lastCharWasAt = false
        val output = StringBuilder()
        s.forEach { c ->
            if (lastCharWasAt) {
                output.append(if (c == ',') ';' else c)
                lastCharWasAt = false
            }
            else if (c == '@') {
                output.append(c)
                lastCharWasAt = true
            }
            else {
                output.append(c)
            }
        }
        return output.toString()
    }

    /**
     * Re-emits the text one logical line at a time, each ending in CRLF; the loop checks the
     * reader's currentLine before every nextLogicalLine call and stops once it is null.
     */
    fun unwrapIcs(wrappedIcs: String): String {
        val reader = LineReader(BufferedReader(StringReader(wrappedIcs)), false)
        val output = StringBuilder()
        while (reader.currentLine != null) {
            val line = reader.nextLogicalLine()
            // Newline characters left inside a logical line are written as a literal backslash-n,
            // so each logical line takes exactly one physical output line.
            val nlSafeLine = StringUtils.replace(line, "\n", "\\n")
            output.append(nlSafeLine).append("\r\n")
        }
        return output.toString()
    }

    /**
     * Runs on the JavaFX thread through runLater, so it can be called from a background thread.
     * The alert offers Cancel and a Login button, and the account may be null, in which case null
     * is passed to formatMessage as the name.
     */
    fun showLoginError(account: MailAccount?, programSettings: LayoutContext, window: Window?) {
        Platform.runLater {
            val loginButton = ButtonType(programSettings.bundle.getString("login"))
            val alert = Alert(Alert.AlertType.ERROR)
            alert.title = programSettings.bundle.getString("error")
            val string = programSettings.bundle.getString("cannotsigninto")
            alert.contentText = ContactTextUtils.formatMessage(string, account?.name)
            alert.buttonTypes.setAll(ButtonType.CANCEL, loginButton)

            val result = alert.showAndWait()
            // Closing the alert or choosing Cancel does nothing; only the Login button opens the
            // account editor with the same window.
            if (result.isPresent && result.get() == loginButton) {
                SettingsMailAccountsController.onEditAccount(account, programSettings, window)
            }
        }
    }

    /**
     * Matches the whole text (DOTALL lets . span lines) against something shaped like an opening
     * tag: a <, one or more characters that are not >, &, @ or /, then either > or a space, more
     * characters and >. So "<p>" and "<div class=x>" count, while a lone "</p>", "<a@b>" and "a <
     * b" with no > after it do not.
     */
    fun isHtml(text: String): Boolean {
        return Pattern.compile(".*<[^>&@/]+( [^>&]+>|>).*", Pattern.DOTALL).matcher(text).matches()
    }

    /**
     * Null becomes an empty string; text that isHtml rejects has each newline turned into <br>,
     * with no other escaping, and text it accepts is returned unchanged.
     */
    fun textToHtml(text: String?)
            = text.orEmpty().let { if (!isHtml(it)) it.replace("\n", "<br>") else it }

    /**
     * Null selects the account's label named Archive, if there is one. Otherwise s must hold a
     * numeric pk, a semicolon and a label text; without the semicolon the index access throws, and
     * a non-numeric pk makes toInt throw.
     */
    fun findMailLabel(s: String?, mailAccount: MailAccount): MailLabel? {
        if (s == null) {
            // Default fallback: archive messages
            return MailManager.getMailStorage().labels.getSortedLabels(mailAccount.pk)
                .firstOrNull { it.name == "Archive" }
        }
        val idAndLabel = s.split(";")
        val pk = idAndLabel[0].toInt()
        val label = idAndLabel[1]

        // The label found by pk is accepted only if its label text still matches; otherwise the
        // account's sorted labels are searched by label text, and no match gives null.
        val mailLabel = MailManager.getMailStorage().labels.getByPk(pk)
        return if (mailLabel?.label == label) {
            mailLabel
        }
        else {
            MailManager.getMailStorage().labels.getSortedLabels(mailAccount.pk)
                .firstOrNull { it.label == label }
        }
    }

    /**
     * Replaces the observable list's contents with the given list through ObservableListUtils.
     */
    fun <T> bindList(list: List<T>, observableList: ObservableList<T>) {
        ObservableListUtils.setAllContents(observableList, list)
    }

    /**
     * Each element is passed through UrlEncodeFunction before the elements are joined with
     * semicolons.
     */
    fun joinWithSemicolon(list: List<String>) = list.joinToString(";") { UrlEncodeFunction(it) }

    /**
     * Formats a fixed sample date whose year, month and day digits all differ, to learn how the
     * formatter writes a year. If the four-digit year shows up, the formatter is kept; if only the
     * two-digit year appears along with the month and day digits, a new pattern is built from that
     * output; anything else keeps the original formatter.
     */
    fun localizeDateFormat(dateTimeFormatter: DateTimeFormatter): DateTimeFormatter {
        val date = LocalDate.of(2018, 3, 4)
        val dateString = dateTimeFormatter.format(date)
        return if (dateString.contains("2018")) {
            dateTimeFormatter
        } else if (dateString.contains("18") && dateString.contains("3") && dateString.contains(
                "4"
            )
        ) {
            // The year digits are replaced first, so the later single-digit replacements cannot
            // hit them.
            var pattern = dateString.replace("18", "yyyy")
            // The zero-padded month and day are replaced before the single digits, so a padded
            // month becomes MM rather than 0MM.
            pattern = pattern.replace("03", "MM")
            pattern = pattern.replace("3", "MM")
            pattern = pattern.replace("04", "dd")
            pattern = pattern.replace("4", "dd")
            DateTimeFormatter.ofPattern(pattern)
        } else {
            dateTimeFormatter
        }
    }

    /**
     * Copies until the end of the input stream; neither stream is closed.
     */
    @JvmStatic
    fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
        inputStream.copyTo(outputStream)
    }

    /**
     * Derives a client from the shared OkHttp client with a 3-second connect timeout and sends a
     * HEAD request to a fixed public site. It blocks the calling thread and is true only for a 2xx
     * response; any IOException is printed and gives false.
     */
    fun isInternetAvailable(): Boolean {
        return try {
            val client = OkHttpHelper.getClient().newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url("https://www.google.com").head().build()
            val response = client.newCall(request).execute()
            val result = response.isSuccessful
            // Closing the body releases the response's connection.
            response.body()?.close()
            result
        } catch (exception: IOException) {
            exception.printStackTrace()
            false
        }
    }

    /**
     * The prefix and postfix wrap the whole joined result, not each name, so contacts named Ann
     * and Bob give "Ann, Bob" inside a single pair of quotes.
     */
    fun joinContactNames(selectedItems: ObservableList<Contact>)
        = selectedItems.joinToString(", ", "\"", "\"") { it.displayName.toString() }

    // only the first three parts are considered
    fun joinNonBlank(separator: String, vararg text: String?): String?
            = text.asList().take(3).filter { ! StringUtils.isBlank(it) }.joinToString(separator)

    /**
     * Unlike joinNonBlank, every element is considered; blank elements are dropped and the result
     * is never null, an all-blank list giving an empty string.
     */
    fun joinNonBlankList(separator: String, text: List<String>): String?
            = text.filter { ! StringUtils.isBlank(it) }.joinToString(separator)

    /**
     * The order follows the set's own iteration order.
     */
    fun joinIntegers(separator: String, ints: Set<Int>): String?
            = ints.joinToString(separator)

    // only the first three parts are considered
    fun firstNonBlank(vararg text: String)
            = text.asList().take(3).firstOrNull { ! StringUtils.isBlank(it) }


    /**
     * Walks srcDir top-down, srcDir itself first; its relative path is empty, so dstDir is the
     * first thing created. An entry is skipped when its relative path starts with the separator
     * plus an excluded name, which leaves out that directory and everything below it.
     */
    @Throws(IOException::class)
    fun copyDirectoryExcluding(srcDir: File, dstDir: File, vararg excludeDirs: String) {
        srcDir.walkTopDown().forEach {
            // The relative path is cut from canonical paths, so both sides use the same resolved
            // form before the source prefix is removed.
            val relativePath = it.canonicalPath.substring(srcDir.canonicalPath.length)
            if (excludeDirs.none { relativePath.startsWith(File.separator + it) }) {
                val dest = File(dstDir.canonicalPath +  relativePath)
                Logger.getGlobal().info(dest.absolutePath)

                // Top-down order visits each directory before its contents, so its destination
                // exists before any file is copied into it; copyTo without overwrite throws if a
                // destination file already exists.
                if (it.isDirectory) {
                    dest.mkdirs()
                }
                else {
                    it.copyTo(dest)
                }
            }
        }
    }

    /**
     * Deletes any existing file at zipDstFile, creates it afresh and writes every path under
     * srcDir that passes NonDirectoryFilter through a ZipFileEntryWriter given the root path and
     * the zip stream.
     */
    fun zipDirectory(srcDir: String, zipDstFile: String) {
        val deleteFile = File(zipDstFile)
        // The old file must be removed first because Files.createFile throws if the file already
        // exists.
        if (deleteFile.exists()) {
            deleteFile.delete()
        }
        val path = Files.createFile(Paths.get(zipDstFile))

        // use closes the ZipOutputStream at the end, which writes out the archive's closing data
        // and closes the file.
        ZipOutputStream(Files.newOutputStream(path)).use { zs ->
            val fileToZip = Paths.get(srcDir)
            Files.walk(fileToZip)
                .filter(NonDirectoryFilter)
                .forEach(ZipFileEntryWriter(fileToZip, zs))
        }
    }

    fun deleteFileRecursively(file: File) {
        file.deleteRecursively()
    }

    /**
     * The directory itself is kept and only its entries are removed; file must be an existing,
     * listable directory, since listFiles otherwise returns null and the !! throws.
     */
    fun deleteDirectoryContents(file: File) {
        file.listFiles()!!.forEach { it.deleteRecursively() }
    }

    /**
     * Looks up the first category with this account, account type and name; the type is matched by
     * its enum ordinal, so the order of the AccountType constants has to match what is stored.
     * Database.getInstance must already return an instance, or the !! throws.
     */
    fun findExchangeCategory(
        fkAccount: Int,
        category: String,
        accountType: ExchangeCategory.AccountType
    ) = Database.getInstance()!!.selectFirst(
        ExchangeCategory::class.java,
        "fkAccount=? AND accountType=? AND name=?", listOf(fkAccount.toString(), accountType.ordinal.toString(), category)
    )

    /**
     * Only the pipe character is percent-encoded; the rest of the URL is left as it is.
     */
    @JvmStatic
    fun escapeUrlPipes(url: String) =
        url.replace("|", "%7C")



    /**
     * Collects every [key:value] tag whose key is letters only and whose value runs to the next ],
     * then removes each tag's text from a copy of the input. For example "Call [due:monday] now"
     * gives the pair (due, monday) and the text "Call  now", with both spaces kept.
     */
    fun extractTags(text: String): TaggedText {
        val tags = mutableListOf<Pair<String, String>>()
        val matcher = Pattern.compile("\\[([a-zA-Z]+):(.*?)]").matcher(text)

        while (matcher.find()) {
            tags.add(Pair(matcher.group(1), matcher.group(2)))
        }

        val output = StringBuilder(text)

        // Each pair deletes one occurrence of its tag text, so a tag that appears twice is
        // collected twice and both copies are removed.
        for (entry in tags) {
            val tagText = "[" + entry.first + ":" + entry.second + "]"
            val index = output.indexOf(tagText)
            if (index >= 0) {
                output.delete(index, index + tagText.length)
            }
        }

        return TaggedText(tags, output.toString())
    }

    /**
     * Adds up the length of each tag as appendTags writes it, so (due, monday) counts 12
     * characters.
     */
    fun tagsLength(tags: List<Pair<String, String>>)
        = tags.sumBy {
            ("[" + it.first + ":" + it.second + "]").length
        }

    /**
     * Tags are appended at the end of the text, in list order, not at the positions extractTags
     * removed them from.
     */
    fun appendTags(tags: List<Pair<String, String>>, text: String)
            = StringBuilder(text).also { output ->
        tags.forEach {
            output.append("[" + it.first + ":" + it.second + "]")
        }
    }.toString()

    /**
     * Asks for a target file, with the last directory remembered under contactssavevcfdir;
     * cancelling does nothing. The contacts are written as one UTF-8 vCard 3.0 document without a
     * PRODID line, and an IOException is shown in an error dialog.
     */
    @JvmStatic
    fun exportVcf(contacts: List<Contact>, programSettings: LayoutContext) {
        val fileChooserDialog = FileChooserDialog()
        fileChooserDialog.lastDirectoryKey = "contactssavevcfdir"
        fileChooserDialog.setDialogTitle(programSettings.bundle.getString("save"))
        fileChooserDialog.fileChooser.extensionFilters.add(
            FileChooser.ExtensionFilter(
                programSettings.bundle.getString("vcffile") + " (*.vcf)",
                "*.vcf"
            )
        )

        fileChooserDialog.saveFile(null)?.let { file ->
            try {
                val writer = PrintWriter(file, "utf-8")
                val cards = mutableListOf<VCard>()
                contacts.forEach { contact ->
                    val contactDetails = ContactDetails.createLazy(contact)
                    val vCard = VCard()
                    // Each card gets a new random UID, so exporting the same contact twice gives
                    // two different UIDs.
                    vCard.uid = Uid.random()
                    VCardConverter.writeVCard(contactDetails, vCard)
                    cards.add(vCard)
                }

                val string = Ezvcard.write(cards).prodId(false).version(VCardVersion.V3_0).go()

                writer.write(string)
                writer.close()
            }
            catch (e: IOException) {
                e.printStackTrace()
                DialogUtils.showError("Save VCF", e)
            }
        }
    }

    /**
     * Asks for a target file, with the last directory remembered under contactssavecsvdir, and
     * writes a UTF-8 CSV with one header row and one row per contact; cancelling does nothing and
     * an IOException is shown in an error dialog.
     */
    @JvmStatic
    fun exportCsv(contacts: List<Contact>, programSettings: LayoutContext) {
        val fileChooserDialog = FileChooserDialog()
        fileChooserDialog.lastDirectoryKey = "contactssavecsvdir"
        fileChooserDialog.setDialogTitle(programSettings.bundle.getString("save"))
        fileChooserDialog.fileChooser.extensionFilters.add(
            FileChooser.ExtensionFilter(
                programSettings.bundle.getString("csvfile") + " (*.csv)",
                "*.csv"
            )
        )
        var file = fileChooserDialog.saveFile(null)
        if (file != null) {
            try {
                val writer = PrintWriter(file, "utf-8")

                // The header has 20 columns, and each row below appends exactly 20 fields in the
                // same order; a column added here needs its field added at the same place in the
                // row.
                writer.println("First Name,Middle Name,Last Name,Title,Suffix,Web Page,Birthday,Location,Street,Postcode,City,Region,Subregion,Notes,E-mail Address,E-mail Address 2,E-mail Address 3,Phone 1,Phone 2,Phone 3")

                contacts.forEach {
                    val details = ContactDetails.createLazy(it)
                    // Only the first postal address and website and at most three e-mail addresses
                    // and phone numbers are exported, and the Location column gets the postal
                    // address's formatted form.
                    val postal = details.postalAddresses?.firstOrNull()
                    val line = StringBuilder()
                    line.append(escapeCsvField(it.givenName)).append(',')
                        .append(escapeCsvField(it.additionalName)).append(',')
                        .append(escapeCsvField(it.familyName)).append(',')
                        .append(escapeCsvField(it.title)).append(',')
                        .append(escapeCsvField(it.nameSuffix)).append(',')
                        .append(escapeCsvField(details.websites?.firstOrNull()?.href ?: "")).append(',')
                        .append(escapeCsvField(it.birthday)).append(',')
                        .append(escapeCsvField(postal?.formattedAddress)).append(',')
                        .append(escapeCsvField(postal?.street)).append(',')
                        .append(escapeCsvField(postal?.postcode)).append(',')
                        .append(escapeCsvField(postal?.city)).append(',')
                        .append(escapeCsvField(postal?.region)).append(',')
                        .append(escapeCsvField(postal?.subregion)).append(',')
                        .append(escapeCsvField(it.content)).append(',')
                        .append(escapeCsvField(details.emails?.firstOrNull()?.address)).append(',')
                        .append(escapeCsvField(details.emails?.getOrNull(1)?.address)).append(',')
                        .append(escapeCsvField(details.emails?.getOrNull(2)?.address)).append(',')
                        .append(escapeCsvField(details.phoneNumbers?.firstOrNull()?.text)).append(',')
                        .append(escapeCsvField(details.phoneNumbers?.getOrNull(1)?.text)).append(',')
                        .append(escapeCsvField(details.phoneNumbers?.getOrNull(2)?.text))

                    writer.println(line.toString())
                }
                writer.close()
            }
            catch (e: IOException) {
                e.printStackTrace()
                DialogUtils.showError("Save CSV", e)
            }
        }
    }

    /**
     * Null becomes an empty cell; any other text goes through StringEscapeUtils.escapeCsv, which
     * quotes a value holding a comma, quote or line break and doubles inner quotes, so Smith, Jr.
     * comes out as "Smith, Jr." in quotes.
     */
    @JvmStatic
    private fun escapeCsvField(text: String?): String {
        if (text == null) {
            return ""
        }
        return StringEscapeUtils.escapeCsv(text)
    }

    /**
     * Lays the address out in envelope form, one line per element. The country given to the
     * formatter is the default locale's, not the address's, so lines follow the user's regional
     * layout; the address's own country text is appended as a last line unless it is blank.
     */
    @JvmStatic
    fun formatPostalAddress(address: ContactStructuredPostalAddress): String {
        // Postal address formatter
        val options = FormOptions.Builder().build()
        val formatInterpreter = FormatInterpreter(options)

        val addressData = AddressData.Builder()
            .setPostalCode(address.postcode)
            .setCountry(Locale.getDefault().country)
            .setLocality(address.city)
            .setAddress(address.street)
            .setAdminArea(address.region)
            .setDependentLocality(address.subregion ?: address.neighborhood)
            .build()

        val envelopeAddress = formatInterpreter.getEnvelopeAddress(addressData)
        val outputAddress = envelopeAddress.joinToString("\n")
        return outputAddress + if (address.country.isNullOrBlank()) "" else "\n" + address.country
    }

    /**
     * Splits on single spaces and hands the parts to PersonName in order. Two parts leave the
     * middle argument null, and from four parts on the third and later parts are rejoined as the
     * last argument, so "Anna Maria von Berg" gives Anna, Maria and "von Berg".
     */
    @JvmStatic
    fun splitPersonName(s: String?): PersonName {
        if (s == null) {
            return PersonName(null, null, null)
        }
        // split never returns an empty list: an empty string gives one empty part, and a double
        // space yields an empty part that counts toward the size, so "Ann  Lee" has three parts.
        val strings = s.split(" ")
        return when (strings.size) {
            0 -> PersonName(null, null, null)
            1 -> PersonName(null, null, strings[0])
            2 -> PersonName(strings[0], null, strings[1])
            3 -> PersonName(strings[0], strings[1], strings[2])
            else -> {
                val aSurName = strings.subList(2, strings.size).joinToString(" ")
                return PersonName(strings[0], strings[1], aSurName)
            }
        }
    }

    /**
     * Shows a dialog listing the Exchange categories of one account type as check box cells, each
     * cell given the getter, setter and change listener to read and write the category text.
     */
    @JvmStatic
    fun showExchangeCategoriesSelector(
        fkAccount: Int?,
        accountType: ExchangeCategory.AccountType,
        window: Window,
        getExchangeCategories: () -> String,
        setExchangeCategories: (String) -> Unit,
        dataChangedListener: Runnable)
    {
        val list = ListView<ExchangeCategory>()
        // filtered returns a live view of the shared category list, so categories added or removed
        // while the dialog is open show up in it.
        list.items = ExchangeCalendarSyncManager.exchangeCategories.items.filtered { category ->
            // A null account id matches the categories of every account
            val matches = (category.fkAccount == fkAccount || fkAccount == null) && category.accountType == accountType
            matches
        }
        list.setCellFactory {
            CategoryCheckBoxListCell(getExchangeCategories, setExchangeCategories, dataChangedListener)
        }
        DialogUtils.showNodeDialog("Categories", list, window, window)
    }

    /**
     * Like showExchangeCategoriesSelector but with colour picker cells, and the account id cannot
     * be null, so only one account's categories are ever listed.
     */
    @JvmStatic
    fun showExchangeCategoriesColorSelector(
        fkAccount: Int,
        accountType: ExchangeCategory.AccountType,
        window: Window,
        programSettings: LayoutContext
    ) {
        val list = ListView<ExchangeCategory>()
        list.items = ExchangeCalendarSyncManager.exchangeCategories.items.filtered { category ->
            category.fkAccount == fkAccount && category.accountType == accountType
        }
        list.setCellFactory {
            CategoryColorPickerListCell(programSettings)
        }
        DialogUtils.showNodeDialog("Categories", list, window, window)
    }

    /**
     * If two accounts share a pk, the later one in the list wins.
     */
    @JvmStatic
    fun mapAccountsByPk(accounts: ObservableList<Account>): Map<Int, Account> {
        return accounts.associateBy { it.pk }
    }

    /**
     * Copies conference fields from the Google event entry onto the event. Null data clears every
     * conference field, and the entry points are stored as a JSON string, or null when there are
     * none.
     */
    @JvmStatic
    fun applyConferenceData(data: EventListEntry.ConferenceData?, event: Event) {
        event.conferenceEntryPointsJson = data?.entryPoints?.let { ObjectMapper().writeValueAsString(it) }
        event.conferenceIconUri = data?.conferenceSolution?.iconUri
        event.conferenceId = data?.conferenceId
        event.conferenceName = data?.conferenceSolution?.name
        event.conferenceNotes = data?.notes
        event.conferenceSignature = data?.signature
        event.conferenceStatusCode = data?.status?.statusCode
        event.conferenceType = data?.conferenceSolution?.key?.type
    }

    /**
     * The event filter runs before the control's own key handlers, so every KEY_PRESSED event on
     * this text area reaches onKeyTyped of the one Message created here.
     */
    @JvmStatic
    fun attachKeyLogger(textArea: TextArea) {
        val textAreaEditor = TextAreaEditor(textArea)
        val msg = LogMemSync.Message(textAreaEditor)
        textArea.addEventFilter(KeyEvent.KEY_PRESSED, EventHandler { key ->
            msg.onKeyTyped(key)
        })
    }

    /**
     * Same wiring as the TextArea overload, with a TextFieldEditor around the text field.
     */
    @JvmStatic
    fun attachKeyLogger(textField: TextField) {
        val textFieldEditor = TextFieldEditor(textField)
        val msg = LogMemSync.Message(textFieldEditor)
        textField.addEventFilter(KeyEvent.KEY_PRESSED, EventHandler { key ->
            msg.onKeyTyped(key)
        })
    }

    /**
     * Takes only the first e-mail address of each contact and skips contacts without one; the
     * display name falls back to the contact's own, and toString gives each address in RFC 822
     * form with the name quoted or MIME-encoded as needed.
     */
    fun joinContactEmails(contacts: ObservableList<Contact>): String = contacts.map {
        val emailContact = ContactManager.getInstance()!!.getEmailsForContact(it).firstOrNull()
        emailContact?.let { email ->
            InternetAddress(email.address, email.displayName?: it.displayName) }
    }.filterNotNull().joinToString(", ", transform = { it.toString() })

    /**
     * Registers updateDate as a focus listener, so text typed into the editor is committed when it
     * loses focus.
     */
    @JvmStatic
    fun addDatePickerFocusHandler(datePicker: DatePicker) {
        datePicker.editor.focusedProperty().addListener(datePicker::updateDate)
    }

    /**
     * A size check followed by set membership: true when sizes match and every element of list2
     * occurs in list1. Repeats are not counted, so [a, a, b] and [a, b, b] are reported the same.
     */
    @JvmStatic
    fun <T> sameElements(list1: List<T>, list2: List<T>): Boolean {
        if (list1.size != list2.size) return false

        val xs = list1.toHashSet()

        list2.forEach {
            if (!xs.contains(it)) {
                return false
            }
        }

        return true
    }

    /**
     * The end date follows the start date when it is empty or when the new start lies after it;
     * moving the start earlier, or clearing it while an end is set, leaves the end unchanged.
     */
    @JvmStatic
    fun linkDatePickers(dateStartDate: DatePicker, dateEndDate: DatePicker) {
        dateStartDate.valueProperty().addListener { _, _, newDate ->
            if (dateEndDate.value == null || newDate != null && newDate.isAfter(dateEndDate.value)) {
                dateEndDate.value = newDate
            }
        }
    }

    /**
     * Stores x, y, width, height and a 1 or 0 maximised flag as one int array, and width, height
     * and the flag again under their own keys; the doubles are cut to ints by toInt.
     */
    @JvmStatic
    fun saveWindowPosition(primaryStage: Stage) {
        PropertyUtils.setIntArrayProperty("dskwinpossize", intArrayOf(
            primaryStage.x.toInt(), primaryStage.y.toInt(), primaryStage.width.toInt(), primaryStage.height.toInt(),
            if (WindowHelper.isMaximized(primaryStage)) 1 else 0))
        PropertyUtils.setIntegerProperty("dskwinwidth", primaryStage.width.toInt())
        PropertyUtils.setIntegerProperty("dskwinheight", primaryStage.height.toInt())
        PropertyUtils.setBooleanValue("dskwinmax", WindowHelper.isMaximized(primaryStage))
    }

    /**
     * The mapper ignores JSON properties that have no matching field instead of failing.
     */
    @JvmStatic
    fun createMapper(): ObjectMapper {
        val mapper = ObjectMapper()
        mapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
        return mapper
    }

    /**
     * Registers selectComboBoxText as a focus listener on the combo box editor.
     */
    @JvmStatic
    fun attachSelectAllHandler(comboBox: ComboBox<*>) {
        comboBox.editor.focusedProperty().addListener(comboBox::selectComboBoxText)
    }

    /**
     * Duplicate pks collapse into one entry.
     */
    fun calendarIds(calendarList: List<Calendar>): Set<Int>
        = calendarList.map { it.pk }.toHashSet()

    /**
     * Ignores unknown properties when reading like createMapper, and also leaves null fields out
     * when writing.
     */
    @JvmStatic
    fun createMapperNonNull(): ObjectMapper {
        val objectMapper = ObjectMapper()
        objectMapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
        objectMapper.serializationConfig.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        return objectMapper
    }



    /**
     * Shares the contacts by a new e-mail that carries their vCards.
     */
    @JvmStatic
    fun shareContacts(contacts: List<Contact>, programSettings: LayoutContext) {
        // Builds the vCard text the same way as exportVcf, with a new random UID per card, and
        // passes an empty string, the contacts' names joined by ", " and that text to
        // Browser.createEmail.
        val cards = contacts.map { contact ->
            val vCard = VCard()
            vCard.uid = Uid.random()
            VCardConverter.writeVCard(ContactDetails.createLazy(contact), vCard)
            vCard
        }
        val vcf = Ezvcard.write(cards).prodId(false).version(VCardVersion.V3_0).go()
        Browser.createEmail("", contacts.joinToString(", ") { it.displayName.toString() }, vcf, programSettings)
    }
}

/** Takes the typed text into the date picker's value when its editor loses the focus. */
private fun DatePicker.updateDate(observable: javafx.beans.value.ObservableValue<out Boolean>, wasFocused: Boolean, focused: Boolean) {
    // Only focus loss acts; gaining focus does nothing.
    if (!focused) {
        try {
            value = converter.fromString(editor.text)
        } catch (e: java.time.format.DateTimeParseException) {
            // When the typed text cannot be parsed, the editor shows the current value again and
            // the value is left as it was.
            editor.text = converter.toString(value)
        }
    }
}

/** Selects the combo box's text when its editor gets the focus. */
private fun ComboBox<*>.selectComboBoxText(observable: javafx.beans.value.ObservableValue<out Boolean>, wasFocused: Boolean, focused: Boolean) {
    // selectAll is deferred with runLater, so it runs after the current focus change has been
    // handled.
    if (focused) {
        Platform.runLater { editor.selectAll() }
    }
}
