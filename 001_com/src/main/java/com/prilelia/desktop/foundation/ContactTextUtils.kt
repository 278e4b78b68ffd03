/*
 * Gathers text helpers for contacts, tasks, URLs and HTML. It also builds the search callbacks and
 * string converters that JavaFX contact and e-mail pickers use. Each search factory writes a
 * localized label into a shared placeholder object and then returns a callback that queries
 * ContactManager. Most other helpers act only on their arguments. The HTML helpers all pass
 * through linkifyUrls, so its pattern decides what becomes a link everywhere.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.TaskItem
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.SearchRequest
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.util.Callback
import kotlin.math.abs
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils

object ContactTextUtils {
    /**
     * isValidEmail lower-cases its input first, so the pattern only needs lower-case letters. The
     * whole string must match, from start to end.
     */
    private val emailPattern: Pattern = Pattern.compile("^[a-z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#\$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$")

    /**
     * These shared placeholders are passed to the search calls. Each time a factory is built, it
     * overwrites the display name from the resource bundle, so the label is whatever the last
     * factory call wrote.
     */
    val blankContact: ContactDetails = ContactDetails(Contact())
    val blankEmail: ContactEmail = ContactEmail()
    private val blankEmailEntry: ContactTarget = ContactTarget(blankEmail)

    @JvmStatic
    fun stripBracketTag(code: String, body: String?): String? {
        // A null body, or one with no tag opener, comes back unchanged without building a regex.
        // Otherwise each [code:...] up to the first ] is removed, and (?s) lets a tag span lines.
        // For example, code TZ turns a[TZ:x]b into ab.
        if (body == null || !body.contains("[$code:")) return body
        val regex = Regex("(?s)\\[$code:.*?\\]")
        return regex.replace(body, "")
    }

    /**
     * Helper: returns list of substrings inside [code:...] tags.
     */
    @JvmStatic
    fun extractBracketTags(code: String, body: String): List<String> {
        val result = mutableListOf<String>()
        // The scan runs left to right. A tag's content starts after the code plus the two
        // characters [ and :, and ends at the next ]. An opener with no closing ] stops the scan.
        // For example, code X on "[X:1] [X:2]" yields 1 and 2.
        var ix = 0
        while (true) {
            val s = body.indexOf("[$code:", ix)
            if (s < 0) break
            val e = body.indexOf(']', s + code.length + 2)
            if (e < 0) break
            result.add(body.substring(s + code.length + 2, e))
            ix = e + 1
        }
        return result
    }
    @JvmStatic
    fun fixBidiText(src: String?): String? {
        if (src == null) return null
        var out = src
        // Only mixed or right-to-left text is rebuilt. Each run is taken in logical order, and
        // runs at an odd level are reversed character by character. Runs are appended when the
        // base direction is left-to-right and prepended otherwise, which gives a visual ordering.
        val b = java.text.Bidi(src, java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        if (b.isMixed || b.isRightToLeft) {
            val sb = StringBuilder()
            for (i in 0 until b.runCount) {
                val bstring = src?.substring(b.getRunStart(i), b.getRunLimit(i))
                val rightToLeft = (b.getRunLevel(i) and 0x01) != 0
                val add = if (rightToLeft) StringUtils.reverse(bstring) else bstring
                if (b.baseIsLeftToRight()) sb.append(add) else sb.insert(0, add)
            }
            out = sb.toString()
        }
        return out
    }
    /**
     * The input is lower-cased with the default locale before matching.
     */
    fun isValidEmail(s: String): Boolean = emailPattern.matcher(s.lowercase(Locale.getDefault())).matches()

    fun upgradeToHttps(s: String?): String? {
        return if (s == null || s.length < 7) s else (if (s.startsWith("http://")) "https://" + s.substring(7) else s).also { it.startsWith("https://www.vendor-site.example") }
    }

    @JvmStatic
    fun <T> joinObjects(objects: List<T>): String {
        val sb = StringBuilder()
        for (o in objects) {
            // Uses a comma and space as separator, and an empty list gives an empty string.
            if (sb.length > 0) sb.append(", ")
            sb.append(o.toString())
        }
        return sb.toString()
    }

    @JvmStatic
    fun joinIntegers(intList: Collection<Int?>): String {
        val sb = StringBuilder()
        for (i in intList) {
            // Uses a comma with no space, and a null element appears as the text null.
            if (sb.isNotEmpty()) sb.append(",")
            sb.append(i.toString())
        }
        return sb.toString()
    }

    /**
     * The regex is anchored, so only a leading scheme is changed and other strings come back
     * unchanged.
     */
    @JvmStatic
    fun forceHttps(url: String): String = url.replace("^http://".toRegex(), "https://")

    @JvmStatic
    fun forceHttp(url: String): String = url.replace("^https://".toRegex(), "http://")

    @JvmStatic
    fun hasLocalUri(text: String?): Boolean {
        return StringUtils.contains(text, "content://") || StringUtils.contains(text, "file://")
    }

    @JvmStatic
    fun extractLocalUris(text: String?): List<java.net.URI> {
        val result = mutableListOf<java.net.URI>()
        if (text != null) {
            // Each match runs from the scheme up to the next space or newline. URI.create throws
            // IllegalArgumentException when a match is not a valid URI.
            val pattern = java.util.regex.Pattern.compile("(content|file):/[^ \\n]+")
            val matcher = pattern.matcher(text)
            while (matcher.find()) result.add(java.net.URI.create(matcher.group()))
        }
        return result
    }

    @JvmStatic
    fun capitalizeFirst(s: String?): String? {
        // Only the first character is upper-cased, using the default locale.
        if (s == null || org.apache.commons.lang.StringUtils.isEmpty(s)) return s
        return s.substring(0, 1).uppercase(java.util.Locale.getDefault()) + s.substring(1)
    }

    @JvmStatic
    fun ordinalName(n: Int): String = when (n) {
        1 -> "First"
        2 -> "Second"
        3 -> "Third"
        4 -> "Fourth"
        5 -> "Fifth"
        else -> ""
    }

    @JvmStatic
    fun formatDuration(bundle: java.util.ResourceBundle, mseconds: Long): String {
        // Truncating division splits the value into whole days, hours and minutes, so seconds are
        // dropped and each part keeps the input's sign. For example, 90,061,000 ms gives 1 day, 1
        // hour and 1 minute, followed by the strings from days_short, hours_short and
        // minutes_short.
        var r = mseconds
        val days = (r / 24 / 60 / 60 / 1000).toInt()
        r -= days.toLong() * 24 * 60 * 60 * 1000
        val hours = (r / 60 / 60 / 1000).toInt()
        r -= hours.toLong() * 60 * 60 * 1000
        val minutes = (r / 60 / 1000).toInt()

        // Anything under one minute in either direction, including zero, prints +0h.
        if (days == 0 && hours == 0 && minutes == 0) {
            return "+0h"
        }
        val sb = StringBuilder()
        // The sign comes from the total, and abs drops the minus sign from each part. For example,
        // -5,400,000 ms gives minus, then 1 hour and 30 minutes.
        if (mseconds > 0) sb.append("+")
        if (mseconds < 0) sb.append("-")
        if (days != 0) sb.append(abs(days)).append(bundle.getString("days_short"))
        if (hours != 0) sb.append(abs(hours)).append(bundle.getString("hours_short"))
        if (minutes != 0) sb.append(abs(minutes)).append(bundle.getString("minutes_short"))
        return sb.toString()
    }

    fun appendLine(text: String?, extra: String?): String {
        val builder = StringBuilder(StringUtils.defaultString(text))
        // A newline goes in only when both texts are non-empty and the text does not already end
        // with one. A null on either side counts as empty.
        if (builder.isNotEmpty() && builder[builder.length - 1] != '\n' && extra != null && extra.isNotEmpty()) builder.append("\n")
        builder.append(StringUtils.defaultString(extra))
        return builder.toString()
    }


    @JvmStatic
    fun formatMessage(pattern: String, vararg args: Any?): String {
        // Every apostrophe is doubled so MessageFormat prints it literally instead of treating it
        // as quoting. In "don't {0}", the apostrophe survives and {0} is still filled in.
        val pattern2 = pattern.replace("'", "''")
        val formatter = java.text.MessageFormat(pattern2)
        return formatter.format(args)
    }

    fun taskListToText(taskList: TaskList, viewType: TaskUtils.ViewType, b: CalendarDataManager): String {
        val textBuffer = StringBuilder()
        textBuffer.append(taskList.getName()).append("\n")
        textBuffer.append("--------------------\n")
        // The tasks are sorted in a copy. Every task is listed, marked [x] if completed and [ ]
        // otherwise.
        val tasks = ArrayList<TaskItem>(taskList.get_tasks())
        TaskUtils.sortTasks(tasks, viewType, b, false, false)
        for (taskItem in tasks) {
            textBuffer.append(if (taskItem.isCompleted()) "[x] " else "[ ] ")
            textBuffer.append(taskLabel(taskItem, b)).append("\n")
        }
        return textBuffer.toString()
    }

    fun taskListToHtml(taskList: TaskList, viewType: TaskUtils.ViewType, b: CalendarDataManager, showAll: Boolean): String {
        val textBuffer = StringBuilder()
        textBuffer.append("<h1>").append(StringEscapeUtils.escapeHtml(taskList.getName())).append("</h1>\n")
        val tasks = ArrayList<TaskItem>(taskList.get_tasks())
        TaskUtils.sortTasks(tasks, viewType, b, false, false)
        for (taskItem in tasks) {
            // Completed tasks are skipped unless showAll is set. Indentation is 10 px per level,
            // and only when the view type indents, so level 2 gives padding-left:20px. The marker
            // is a ballot box character, crossed when the task is completed.
            if (!showAll && taskItem.isCompleted()) continue
            val indent = if (viewType.indentTasks) taskItem.getIndent() else 0
            textBuffer.append("<div>")
            textBuffer.append("<span style=\"padding-left:" + indent * 10 + "px\">").append(if (taskItem.isCompleted()) "&#x2612; " else "&#x2610; ").append("</span>")
            textBuffer.append(StringEscapeUtils.escapeHtml(taskLabel(taskItem, b))).append("</div>")
        }
        return textBuffer.toString()
    }

    private fun taskLabel(taskItem: TaskItem, b: CalendarDataManager): String {
        // A due date label is prefixed when a due date exists, and a non-blank note is added in
        // parentheses on a new line. For example, Call Ann with label Today and note at 5 gives
        // Today: Call Ann, then (at 5).
        var s = taskItem.getDisplayTitle(b)

        if (taskItem.getDueDate() != null) {
            val dueLabel = taskItem.getDueDateLabel(b)
            s = "$dueLabel: $s"
        }

        if (!StringUtils.isBlank(taskItem.getDisplayNote())) {
            s += "\n(" + taskItem.getDisplayNote() + ")"
        }
        return s
    }
    /**
     * A null or empty existing text returns extra alone.
     */
    fun joinWithNewline(existing: String?, extra: String): String =
        if (existing.isNullOrEmpty()) extra else existing + "\n" + extra

    fun timeZoneId(zone: java.util.TimeZone): String = zone.id

    @JvmStatic
    fun formatFileSize(bytes: Long): String = when {
        bytes > 1024 * 1024 * 1024 -> java.text.MessageFormat.format("{0,number,#.##} GB", bytes / 1024.0 / 1024.0 / 1024.0)
        bytes > 1024 * 1024 -> java.text.MessageFormat.format("{0,number,#.##} MB", bytes / 1024.0 / 1024.0)
        bytes > 1024 -> java.text.MessageFormat.format("{0,number,#.##} KB", bytes / 1024.0)
        else -> java.text.MessageFormat.format("{0,number} Bytes", bytes)
    }

    fun escapeHtmlWithLineBreaks(text: String?): String {
        // Only < and > are escaped. CRLF is replaced before LF so that a Windows line break gives
        // one <br>, not two. Null input ends up as an empty string through linkifyUrls.
        val s1 = StringUtils.replace(text, "<", "&lt;")
        val s2 = StringUtils.replace(s1, ">", "&gt;")
        val s3 = StringUtils.replace(s2, "\r\n", "<br>")
        val s4 = StringUtils.replace(s3, "\n", "<br>")
        return linkifyUrls(s4)
    }

    fun linkifyHtml(html: String): String {
        // The HTML is parsed into a jsoup document, its text nodes are rewritten in place, and the
        // whole document is serialized back.
        val dom = com.prilelia.desktop.controller.AppUtils.parseHtml(html)
        linkifyNodes(dom)
        return dom.outerHtml()
    }

    private fun linkifyNodes(node: org.jsoup.nodes.Node) {
        val children = node.childNodes()
        var i = 0
        // The loop uses an index instead of an iterator because replacing a text node changes the
        // parent's children during the loop.
        while (i < children.size) {
            val child = children[i]
            when {
                child is org.jsoup.nodes.TextNode -> {
                    val txt = child.text()
                    // jsoup returns text unescaped, so &, < and > are escaped again before
                    // linkifying. Without this, parsing the fragment would turn literal angle
                    // brackets in the text into markup.
                    val escaped = StringUtils.replace(StringUtils.replace(StringUtils.replace(txt, "&", "&amp;"), "<", "&lt;"), ">", "&gt;")
                    val linkified = linkifyUrls(escaped)
                    // A text node is replaced by the parsed nodes only if linkifying changed it,
                    // and the new nodes go in at the text node's position.
                    if (!StringUtils.equals(escaped, linkified)) {
                        val fragment = com.prilelia.desktop.controller.AppUtils.parseHtml(linkified).body()
                        val parent = child.parentNode() as org.jsoup.nodes.Element
                        parent.insertChildren(child.siblingIndex(), fragment.childNodes())
                        child.remove()
                        i += fragment.childNodeSize() - 1
                    }
                }
                // Existing anchors are left alone so their text is not linked again. Other
                // elements are visited recursively.
                child is org.jsoup.nodes.Element && child.tagName().lowercase(java.util.Locale.getDefault()) == "a" -> { /* keep as-is */ }
                else -> linkifyNodes(child)
            }
            i++
        }
    }

    private fun linkifyUrls(text: String?): String {
        // Replace bare URLs with anchor tags so they render as clickable links downstream.
        val pattern = java.util.regex.Pattern.compile("((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_äöüÄÖÜ|!:,.;]*[-a-zA-Z0-9+&@#/%=~_äöüÄÖÜ|])")
        return pattern.matcher(StringUtils.defaultString(text)).replaceAll("<a href=\"$1\">$1</a>")
    }



    fun emailSearchFactory(r: LayoutContext): Callback<SearchRequest<ContactTarget>, Collection<ContactTarget>> {
        // The callback asks ContactManager for suggestions with blankEmailEntry as placeholder.
        // For a non-blank query, the lambda adds every e-mail of a contact whose name contains the
        // query. For other contacts, it adds only the e-mails whose address contains the query.
        // Case is ignored.
        blankEmail.displayName = r.bundle.getString("searchexchangegal")
        return Callback { request ->
            val list = ContactManager.getInstance()!!.searchSuggestions<ContactTarget>(
                request.query(),
                {f, contactTargets, search ->
                    if (!StringUtils.isBlank(request.query())) {
                        val searchLower = search.lowercase(Locale.getDefault())
                        val fittingContact = StringUtils.defaultString(f.contact.displayName).lowercase(Locale.getDefault()).contains(searchLower)
                        for (email in Utils.nullToEmpty(f.emails)) {
                            if (fittingContact || StringUtils.defaultString(email.address).lowercase(Locale.getDefault()).contains(searchLower)) {
                                contactTargets.add(ContactTarget(email))
                            }
                        }
                    }
                },
                request.results(),
                request,
                blankEmailEntry)
            // After the suggestions, every contact group whose title contains the query is added
            // to the same list.
            if (!StringUtils.isBlank(request.query())) {
                val searchLower = request.query().lowercase(Locale.getDefault())
                ContactManager.getInstance()!!.groupCache.items.stream().filter {
                    StringUtils.defaultString(it.title).lowercase(Locale.getDefault()).contains(searchLower)
                }.forEach {
                    list.add(ContactTarget(it))
                }
            }
            list
        }
    }


    fun contactSearchFactory(r: LayoutContext): Callback<SearchRequest<ContactDetails>, Collection<ContactDetails>> {
        // Each contact whose lower-cased display name contains the search text is suggested, with
        // blankContact passed as placeholder.
        blankContact.contact.displayName = r.bundle.getString("searchexchangegal")
        return Callback { request ->
            ContactManager.getInstance()!!.searchSuggestions(
                request.query(),
                { f, contactTargets, search ->
                    if (StringUtils.defaultString(f.contact.displayName).lowercase(Locale.getDefault()).contains(search)) {
                        contactTargets.add(f)
                    }
                },
                request.results(),
                request,
                blankContact)
        }

    }

    fun contactStringConverter(): javafx.util.StringConverter<ContactDetails> {
        return ContactSearchConverter()
    }

    fun contactEmailStringConverter(): javafx.util.StringConverter<ContactEmail> {
        return ContactEmailConverter()
    }

    fun groupStringConverter(r: java.util.ResourceBundle): javafx.util.StringConverter<ContactTarget> {
        return ContactStringConverter(r)
    }

    @JvmStatic
    @Throws(java.io.UnsupportedEncodingException::class)
    fun decodeUrlQuery(query: String?): Map<String, String> {
        // The query is split on &, and each piece on its first = only. Both sides are decoded as
        // UTF-8, so + becomes a space. A piece without = maps to an empty value, and a later
        // duplicate key overwrites an earlier one. For example, a=1&b=x%3Dy&a=2 gives a=2 and
        // b=x=y.
        if (query == null) return emptyMap()
        val result = mutableMapOf<String, String>()
        query.split("&").dropLastWhile { it.isEmpty() }.forEach { param ->
            val kv = param.split("=", limit = 2)
            val k = java.net.URLDecoder.decode(kv[0], "UTF-8")
            val v = java.net.URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            result[k] = v
        }
        return result
    }

    @JvmStatic
    @Throws(java.io.UnsupportedEncodingException::class)
    fun urlEncode(s: String): String = java.net.URLEncoder.encode(s, "utf-8").replace("+", "%20")

    fun parseUrlQuery(query: String?): Map<String, String> = decodeUrlQuery(query)

    @JvmStatic
    fun parseQueryRaw(query: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        query.split("&").dropLastWhile { it.isEmpty() }.forEach { param ->
            val idx = param.indexOf("=")
            val key = if (idx < 0) param else param.substring(0, idx)
            val value = if (idx < 0) "" else param.substring(idx + 1)
            result[key] = value
        }
        return result
    }

    fun isPasteKey(event: KeyEvent?): Boolean {
        if (event == null) return false
        // Any event with Control down and the V key counts, whatever other modifiers are held.
        if (event.isControlDown && event.code == KeyCode.V) return true
        return false
    }

    fun splitQuotedWords(s: String): List<String> {
        // Spaces outside double quotes split words, and a closing quote ends a word. An unquoted
        // space always ends one, so extra spaces yield empty strings. For example, a "b c" d gives
        // a, b c, an empty string, then d. An unclosed quote keeps the rest as one word.
        val s2 = StringUtils.trim(s)

        var inQuote = false
        var currentWord = StringBuilder()
        val result = mutableListOf<String>()
        for (i in 0 until s2.length) {
            val c = s2[i]
            if (c == '"') {
                if (inQuote) {
                    inQuote = false
                    result.add(currentWord.toString())
                    currentWord = StringBuilder()
                } else
                    inQuote = true
            } else if (c == ' ' && !inQuote) {
                result.add(currentWord.toString())
                currentWord = StringBuilder()
            } else {
                currentWord.append(c)
            }
        }
        if (currentWord.isNotEmpty()) {
            result.add(currentWord.toString())
        }

        return result
    }

    @JvmStatic
    fun joinNonBlank(vararg strings: String): String {
        val sb = StringBuilder()
        for (s in strings) {
            // Blank strings are skipped, and the rest are joined with newlines.
            if (!org.apache.commons.lang.StringUtils.isBlank(s)) {
                if (sb.isNotEmpty()) sb.append("\n")
                sb.append(s)
            }
        }
        return sb.toString()
    }

    fun isHtmlDocument(body: String?): Boolean {
        // Only the very start is checked, ignoring case, so leading whitespace or null gives
        // false.
        return org.apache.commons.lang.StringUtils.startsWithIgnoreCase(body, "<html>")
                || org.apache.commons.lang.StringUtils.startsWithIgnoreCase(body, "<html ")
                        || StringUtils.startsWithIgnoreCase(body, "<meta ")
                        || StringUtils.startsWithIgnoreCase(body, "<!doctype html")
    }

    fun isBlankHtml(body: String?): Boolean {
        // Non-breaking spaces are stripped from both ends first, because StringUtils.isBlank does
        // not count U+00A0 as whitespace. Null counts as blank.
        return StringUtils.isBlank(StringUtils.strip(StringUtils.strip(StringUtils.strip(body, "\u00A0"), "\n"), "\r"))
    }

    @Throws(java.text.ParseException::class)
    fun parseDateLenient(value: String, format: java.text.DateFormat): java.util.Date {
        // Falls back to a plain ISO date without time.
        return try { format.parse(value) } catch (_: java.text.ParseException) { SimpleDateFormat("yyyy-MM-dd").parse(value) }
    }
}
