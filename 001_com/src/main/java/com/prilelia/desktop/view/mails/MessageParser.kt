/*
 * Turns JavaMail messages into MailMessage records and, when a repository and account are
 * supplied, stores them with their folder labels. The caller's boolean switches decide which parts
 * are read: headers, threading fields, flags and body. For a multipart body, the recursive part
 * parser walks the MIME tree and returns one HTML body plus a list of attachments. That result is
 * copied into the record, the message UID is resolved, and the record is saved and linked to
 * labels. A separate helper builds a MimeMessage from raw bytes through a session made from the
 * system properties.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.mails.EmailPriority
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.imap.IMAPSync.ParsedEmail
import com.prilelia.desktop.network.mail.FolderUid
import com.prilelia.desktop.network.mail.MailRepository
import com.sun.mail.gimap.GmailMessage
import com.sun.mail.imap.IMAPInputStream
import com.sun.mail.imap.IMAPNestedMessage
import com.sun.mail.util.BASE64DecoderStream

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.Properties
import java.util.logging.Logger

import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.Header
import javax.mail.Message
import javax.mail.Part
import javax.mail.Session
import javax.mail.UIDFolder
import javax.mail.internet.ContentType
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.internet.ParseException

import org.apache.commons.lang.StringUtils

import unnamed.MailHeaderHelper

object MessageParser {
        /**
         * Same conversion as the full overload, with doNotWrite always passed as true to the save
         * call.
         */
        fun convertMessage(
            it: Message,
            setHeaders: Boolean,
            sort: Boolean,
            parseContent: Boolean,
            folder: Folder?,
            mailMessage: MailMessage?,
            setFlags: Boolean,
            uid: Long?,
            mailRepository: MailRepository?,
            account: MailAccount?,
        ): MailMessage {
            return convertMessage(
                it, setHeaders, sort, parseContent, folder, mailMessage, setFlags, uid,
                mailRepository, account, true
            )
        }

        /**
         * The flags run independently in a fixed order: headers or threading fields, then flags,
         * then body content, then UID lookup and persistence. The record is returned whether or
         * not it was saved.
         */
        fun convertMessage(
            it: Message,
            setHeaders: Boolean,
            sort: Boolean,
            parseContent: Boolean,
            folder: Folder?,
            mailMessage: MailMessage?,
            setFlags: Boolean,
            uid: Long?,
            mailRepository: MailRepository?,
            account: MailAccount?,
            doNotWrite: Boolean,
        ): MailMessage {
            // A record passed in is filled in place, so fields that no step below touches keep
            // their earlier values.
            val m = mailMessage ?: MailMessage()
            if (setHeaders) {
                // Each raw header name/value pair is handed to the record's own header parser.
                // Nothing here filters them beyond the Header type check.
                for (header in it.allHeaders) {
                    if (header is Header) {
                        m.parseHeader(header.name, header.value)
                    }
                }
            } else {
                // Without full headers, only the three threading headers are read. In-Reply-To is
                // fetched with a limit argument of 256, and References and Message-ID with -1.
                if (sort) {
                    m.mailInReplyTo = MailHeaderHelper.getHeaderValue(it, "In-Reply-To", 256)
                    m.mailReferences = MailHeaderHelper.getHeaderValue(it, "References", -1)
                    m.messageId = MailHeaderHelper.getHeaderValue(it, "Message-ID", -1)
                }
            }
            if (setHeaders || sort) {
                // Gmail extensions supply the thread id as a decimal string and the message id as
                // hexadecimal. For example, a msgId of 255 is stored as "ff".
                if (it is GmailMessage) {
                    m.threadId = it.thrId.toString()
                    m.mailId = it.msgId.toString(16)
                }
                m.mailDateAsDate = it.sentDate
                // The internal date never ends up null: it uses the sent date, then the received
                // date, then the current time.
                m.internalDate = it.sentDate ?: it.receivedDate ?: Date()
                try {
                    // The subject's encoded words are decoded. If the charset is unsupported, the
                    // exception is only printed and the subject keeps its previous value.
                    m.subject = it.subject?.let { MimeUtility.decodeText(it) }
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                m.mailFrom = InternetAddress.toString(it.from, 0)
                m.mailTo = InternetAddress.toString(it.getRecipients(Message.RecipientType.TO), 0)
                m.mailCc = InternetAddress.toString(it.getRecipients(Message.RecipientType.CC), 0)
                m.mailReplyTo = InternetAddress.toString(it.replyTo, 0)
                // X-Priority must be a bare integer, which is then used as an index into the
                // EmailPriority values. A missing header, or a value such as "1 (Highest)" that
                // toIntOrNull rejects, selects index 0; "3" selects values()[3].
                m.emailPriority =
                    EmailPriority.values()[MailHeaderHelper.getHeaderValue(it, "X-Priority", -1)?.toIntOrNull() ?: 0]
            }
            if (setFlags) {
                m.setFlagsFrom(it.flags)
            }
            if (parseContent) {
                // Attachments are reset before parsing, so a reused record never keeps a previous
                // attachment list.
                m._attachments = ArrayList()
                try {
                    val eachContent = it.content
                    // Only a MimeMultipart goes through the recursive parser, with asInline true
                    // so that images reached directly under a multipart/mixed get cid image tags.
                    if (eachContent is MimeMultipart) {
                        val parsedEmail = parseEmailPart(it, true)
                        m.setBodyHtml(parsedEmail.body)
                        m._attachments = parsedEmail.attachments
                        if (parsedEmail.contentType == ParsedEmail.ContentType.CALENDAR_INVITATION) {
                            m.mailType = MailMessage.Type.CALENDAR_INVITATION
                        }
                    } else {
                        // A single-part message sets the HTML or plain body as-is. An image is
                        // kept only when its content arrives as a base64 decoding stream; any
                        // other type leaves both body and attachments empty.
                        if (it is MimeMessage) {
                            if (it.isMimeType("text/html")) {
                                m.setBodyHtml(it.content as? String)
                            } else if (it.isMimeType("text/plain")) {
                                m.setBodyPlain(it.content as? String)
                            } else if (it.isMimeType("image/*")) {
                                if (eachContent is BASE64DecoderStream) {
                                    m._attachments = mutableListOf(
                                        MailAttachment(
                                            it.contentType,
                                            false,
                                            it.contentID,
                                            eachContent.readBytes(),
                                            it.fileName
                                        )
                                    )
                                }
                            }
                        }
                    }
                } catch (e: NoClassDefFoundError) {
                    // A missing class while reading content is printed and ignored, and the record
                    // keeps whatever body was set before the failure.
                    e.printStackTrace()
                }
                // The count is taken after parsing, so it is 0 when parsing produced no list or
                // failed early.
                m.attachmentsCount = m._attachments?.size ?: 0
            }
            var realUid: Long? = null
            try {
                // A UID passed by the caller always wins. Otherwise it comes from the message's
                // folder when that folder supports UIDs, and stays null if it does not.
                realUid = uid ?: (it.folder as? UIDFolder)?.getUID(it)
            } catch (e: FolderClosedException) {
                // A closed folder is reopened read-only and the lookup is tried once more; a
                // second failure propagates to the caller.
                it.folder.open(Folder.READ_ONLY)
                realUid = uid ?: (it.folder as? UIDFolder)?.getUID(it)
            }

            // Persistence needs a folder on the message plus both the repository and the account.
            // If any is missing, the record is returned unsaved.
            if (it.folder != null && mailRepository != null && account != null) {
                val bubLabel =
                    mailRepository.labels.getOrCreateLabel(account.pk, it.folder.fullName, true, false)
                // The label for the message's own folder is fetched or created first, so the save
                // call can attach it.
                mailRepository.saveMessageWithOptions(account, m, bubLabel, realUid, doNotWrite)

                // Label links are rewritten only when header data was read in this call.
                if (setHeaders || sort) {
                    if (it is GmailMessage) {
                        // Every Gmail label name on the message is expected to resolve to a stored
                        // label. A null lookup stops the conversion with an exception.
                        val oldLabels = mutableListOf<MailLabel>()
                        oldLabels.addAll(it.labels.map { mailRepository.labelMessages.findLabelByName(account.pk, it, true)!! })
                        // The folder argument must be non-null here, because the cast fails
                        // otherwise. If that folder's name is not already among the labels, it is
                        // added. For example, labels ["\\Inbox"] with target "[Gmail]/All Mail"
                        // sync both labels.
                        val targetFolderName = (folder as Folder).fullName
                        if (oldLabels.filter { StringUtils.equals(it.label, targetFolderName) }.isEmpty()) {
                            oldLabels.add(mailRepository.labelMessages.findLabelByName(account.pk, targetFolderName, true)!!)
                        }
                        // The sync receives one folder/UID pair for the message's current folder,
                        // using the unknown-UID marker when no UID was found.
                        mailRepository.labelMessages.syncLabels(
                            m, oldLabels, mutableListOf(
                                FolderUid(
                                    it.folder.fullName,
                                    realUid ?: MailLabelToMessage._UNKNOWN_UID,
                                )
                            )
                        )
                    } else {
                        // For other servers, a single link row is written: account, folder label,
                        // message key and UID, where the UID may be null. It is built after the
                        // save call and reads m.pk as the save left it.
                        mailRepository.labelMessages.saveLabelToMessages(
                            m, mutableListOf(
                                MailLabelToMessage(
                                    account.pk,
                                    bubLabel!!.pk,
                                    m.pk,
                                    realUid
                                )
                            )
                        )
                    }
                }
            }
            return m
        }

        /**
         * Dispatches on the part's MIME type and returns the HTML body text plus the attachments
         * collected. The asInline flag only changes image parts, which then also add a cid image
         * tag to the body. Returns that call this function directly are tail calls and become loop
         * iterations. The calls for nested multiparts are ordinary recursion.
         */
        private tailrec fun parseEmailPart(part: Part, asInline: Boolean): ParsedEmail {
            var reentry = asInline
            // Lazy, so the part's content is fetched only by the branches that read it.
            val content by lazy { part.content }

            if (part.isMimeType("multipart/alternative")) {
                // Html and plain text version of the content.
                val multipart = content
                // If the content is not a MimeMultipart, or has no parts, this branch falls
                // through to the final log and an empty result.
                if (multipart is MimeMultipart) {
                    if (multipart.getCount() > 0) {
                        var htmlOnly: String? = null
                        var plainTextOnly: String? = null
                        var calendarInvitation: String? = null
                        val attachments: MutableList<MailAttachment> = mutableListOf()
                        var contentType: ParsedEmail.ContentType? = null

                        // Set to true as soon as any alternative is text/html. Plain text is then
                        // ignored even if it comes before the HTML.
                        var plainTextExists = false
                        for (i in 0..<multipart.getCount()) {
                            if (multipart.getBodyPart(i).isMimeType("text/html")) {
                                plainTextExists = true
                                break
                            }
                        }

                        // Later matches overwrite earlier ones. A nested multipart, such as
                        // multipart/related holding HTML and images, replaces htmlOnly with its
                        // joined body and adds its attachments.
                        for (i in 0..<multipart.getCount()) {
                            val subPart = multipart.getBodyPart(i)
                            val parsedText by lazy { subPart.content }
                            if (subPart.isMimeType("text/html")) {
                                htmlOnly = parsedText as? String
                            } else if (isMimeTypeMatch(subPart, "text/plain")) {
                                if (!plainTextExists) {
                                    plainTextOnly = parsedText as? String
                                }
                            } else if (isMimeTypeMatch(subPart, "text/calendar")) {
                                calendarInvitation = parsedText as? String
                                contentType = ParsedEmail.ContentType.CALENDAR_INVITATION
                            } else if (parsedText is MimeMultipart) {
                                val sub = parseEmailPart(subPart, true)
                                htmlOnly = sub.body
                                attachments.addAll(sub.attachments)
                            }
                        }

                        // HTML is preferred over plain text, which is converted through the
                        // HTML-escaping helper. Calendar text is appended unescaped after whatever
                        // body exists.
                        var body: String? =
                            htmlOnly ?: ContactTextUtils.escapeHtmlWithLineBreaks(plainTextOnly)
                        if (calendarInvitation != null) {
                            body =
                                StringUtils.defaultString(body) + calendarInvitation
                        }
                        if (body != null) {
                            return ParsedEmail(body, attachments, contentType)
                        }
                        // If no body text was found at all, the first alternative is parsed on its
                        // own as a last resort.
                        val bp = multipart.getBodyPart(0)
                        return parseEmailPart(bp, true)
                    }
                }
            } else if (isMimeTypeMatch(part, "text/plain") || part.isMimeType("text/html")) {
                // Plain or html only.

                // A named text part is an attachment.
                val matches = ContentType(part.contentType)
                // A text part that carries a name parameter is stored as an attachment of its
                // decoded bytes and adds nothing to the body.
                if (matches.getParameter("name") != null) {
                    val e = ParsedEmail()
                    e.attachments.add(
                        MailAttachment(
                            getNormalizedContentType(part),
                            true,
                            getContentIdOrRandom(part),
                            part.inputStream.readBytes(),
                            matches.getParameter("name")
                        )
                    )
                    return e
                }
                var text: String
                // Stream content is written out through writeTo and read as UTF-8. Any other
                // content is expected to already be a String.
                if (content is InputStream) {
                    val os = ByteArrayOutputStream()
                    part.writeTo(os)
                    text = os.toString("utf-8")
                } else {
                    text = content as String
                }
                // Plain text is escaped into HTML here, while HTML passes through unchanged.
                if (isMimeTypeMatch(part, "text/plain")) {
                    text = ContactTextUtils.escapeHtmlWithLineBreaks(text)
                }
                return ParsedEmail(text)
            } else if (part.isMimeType("message/*")) {
                // An attached rfc822 message is kept whole as a single attachment and is not
                // inlined. The body is empty, the file name defaults to "", and the result is
                // marked as type MAIL.
                if (part.isMimeType("message/rfc822")) {
                    val attachments: MutableList<MailAttachment> = mutableListOf()
                    val contentType = part.contentType
                    val contentId = getContentIdOrRandom(part)
                    val filename = part.fileName ?: ""
                    attachments.add(
                        MailAttachment(
                            contentType,
                            false,
                            contentId,
                            part.dataHandler.inputStream.readBytes(),
                            filename
                        )
                    )
                    return ParsedEmail("", attachments, ParsedEmail.ContentType.MAIL)
                } else if (content is IMAPInputStream) {
                    val text = String((content as IMAPInputStream).readBytes())
                    return ParsedEmail(ContactTextUtils.escapeHtmlWithLineBreaks(text))
                } else if (content is ByteArrayInputStream) {
                    val text = String((content as ByteArrayInputStream).readBytes())
                    return ParsedEmail(ContactTextUtils.escapeHtmlWithLineBreaks(text))
                } else if (content is IMAPNestedMessage) {
                    if ((content as IMAPNestedMessage).content == null) {
                        return ParsedEmail("")
                    }
                    if (content is Part) {
                        val bp = content as Part
                        return parseEmailPart(bp, true)
                    }
                } else if (content is MimeMessage) {
                    // The HTML and plain text of an embedded MimeMessage are both returned
                    // unescaped. A byte array is decoded with the default charset, and a
                    // ParseException becomes an "Error: " body. Any other content falls through to
                    // the final log.
                    val message = content as MimeMessage
                    try {
                        if (isMimeTypeMatch(message, "text/html")) {
                            return ParsedEmail((message.content as? String) ?: "")
                        } else if (isMimeTypeMatch(message, "text/plain")) {
                            return ParsedEmail((message.content as? String) ?: "")
                        } else if (message.content is ByteArray) {
                            val text = String(message.content as ByteArray)
                            return ParsedEmail(text)
                        }
                    } catch (e: ParseException) {
                        return ParsedEmail("Error: " + e.localizedMessage)
                    }
                } else {
                    Logger.getGlobal().severe("Unknown content: $content")
                }
            } else {
                // Copying the lazy value into a local variable lets the type checks below
                // smart-cast it, which a delegated property does not allow.
                var content = content
                // Prefers the part's file name, then the name parameter of the normalized content
                // type. It is computed only when an attachment is built.
                val namePart: String? by lazy {
                    part.fileName ?: ContentType(getNormalizedContentType(part)).getParameter("name")
                }
                // The bodies of other multiparts are concatenated in part order and their
                // attachments merged. Only children of multipart/mixed are parsed with asInline
                // true. So an image under multipart/related is attached without a tag, while one
                // under multipart/mixed also gets a cid image tag.
                if (content is MimeMultipart) {
                    // Other multiparts: the parsed sub parts are joined.
                    val multipart = content
                    val parsedEmail = ParsedEmail()
                    for (i in 0..<multipart.getCount()) {
                        val subPart = multipart.getBodyPart(i)
                        val sub = parseEmailPart(
                            subPart,
                            part.isMimeType("multipart/mixed")
                        )
                        parsedEmail.body = parsedEmail.body + sub.body
                        parsedEmail.attachments.addAll(sub.attachments)
                    }
                    return parsedEmail
                } else {
                    // An image whose content is not a stream matches nothing here and reaches the
                    // final log.
                    if (part.isMimeType("image/*")) {
                        // INLINE image will be replaced in the body with a cid.
                        if (content is InputStream) {
                            val e = ParsedEmail()
                            val contentId = getContentIdOrRandom(part)
                            if (reentry) {
                                e.body =
                                    "<img src=\"cid:" + contentId + "\">"
                            }
                            var contentBytes: ByteArray? = null
                            // If reading fails, the trace is printed and the attachment is still
                            // added, with null bytes.
                            try {
                                contentBytes = (content as InputStream).readBytes()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            e.attachments.add(
                                MailAttachment(
                                    getNormalizedContentType(part),
                                    true,
                                    contentId,
                                    contentBytes,
                                    namePart,
                                )
                            )
                            return e
                        }
                    } else if (part.isMimeType("application/*") || part.isMimeType("unknown/application")) {
                        // Signature parts are dropped completely: no body and no attachment.
                        if (part.isMimeType("application/pkcs7-signature")) {
                            return ParsedEmail()
                        }
                        if (content is InputStream || content is String) {
                            val e = ParsedEmail()
                            // This branch keeps the raw Content-ID with its brackets, or falls
                            // back to the current time in milliseconds. The cast requires a
                            // MimeBodyPart.
                            val contentId = (part as MimeBodyPart).contentID
                                ?: System.currentTimeMillis().toString()
                            // Only the first Content-Disposition value is kept, and only in this
                            // branch.
                            val disposition = part.getHeader("Content-Disposition")
                            var dispositionString: String? = null
                            if (disposition != null) {
                                if (disposition.size > 0) {
                                    dispositionString = disposition[0]
                                }
                            }
                            var contentBytes: ByteArray? = null
                            try {
                                contentBytes = toByteArray(content)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            e.attachments.add(
                                MailAttachment(
                                    getNormalizedContentType(part),
                                    true,
                                    contentId,
                                    contentBytes,
                                    namePart,
                                    dispositionString,
                                )
                            )
                            return e
                        }
                    } else if (part.isMimeType("video/*") || part.isMimeType("audio/*")) {
                        if (content is InputStream) {
                            val e = ParsedEmail()
                            val contentId = getContentIdOrRandom(part as MimeBodyPart)
                            e.attachments.add(
                                MailAttachment(
                                    getNormalizedContentType(part),
                                    true,
                                    contentId,
                                    (content as InputStream).readBytes(),
                                    namePart
                                )
                            )
                            return e
                        }
                    } else if (isMimeTypeMatch(part, "text/*")) {
                        if (content is InputStream || content is String) {
                            val e = ParsedEmail()
                            val contentId = getContentIdOrRandom(part as MimeBodyPart)
                            e.attachments.add(
                                MailAttachment(
                                    getNormalizedContentType(part),
                                    true,
                                    contentId,
                                    toByteArray(content),
                                    namePart,
                                )
                            )
                            return e
                        }
                    } else if (part.isMimeType("*/*")) {
                        if (content is InputStream || content is String) {
                            val e = ParsedEmail()
                            val contentId = getContentIdOrRandom(part as MimeBodyPart)
                            e.attachments.add(
                                MailAttachment(
                                    getNormalizedContentType(part),
                                    true,
                                    contentId,
                                    toByteArray(content),
                                    namePart
                                )
                            )
                            return e
                        }
                    }
                }
            }
            // Reached when no branch returned. The part is logged and contributes nothing.
            Logger.getGlobal().severe("Unknown email part format: $part Content type: ${getNormalizedContentType(part)}")
            return ParsedEmail()
        }

        /**
         * For text/plain, the comparison uses the normalized content type, so parts rewritten to
         * application/binary no longer count as plain text. An unparsable type counts as no match,
         * and every other type uses the part's own isMimeType.
         */
        private fun isMimeTypeMatch(part: Part?, mimeType: String?): Boolean {
            if (part == null) {
                return false
            }
            if (mimeType == "text/plain") {
                return try {
                    val partContentType = getNormalizedContentType(part)
                    val ct = ContentType(partContentType)
                    ct.match(mimeType)
                } catch (e: ParseException) {
                    false
                }
            }
            return part.isMimeType(mimeType)
        }

        // A "text/plain" part whose Content-Type header starts with "null;" is treated as binary.
        fun getNormalizedContentType(part: Part): String {
            // The rewrite applies only when the content type is exactly "text/plain" (ignoring
            // case, with no parameters). Multiple header values are joined with ", ". For example,
            // "null; name=a.bin" becomes "application/binary;  name=a.bin", with the leftover
            // space kept. In all other cases the part's content type is returned unchanged.
            val contentType = part.contentType
            if (StringUtils.equalsIgnoreCase(contentType, "text/plain")) {
                val contentTypeHeader = part.getHeader("Content-Type")
                if (contentTypeHeader != null) {
                    val typeString = contentTypeHeader.joinToString()
                    return if (StringUtils.startsWith(typeString, "null;")) {
                        "application/binary; " + typeString.substring(5)
                    } else {
                        typeString
                    }
                }
            }
            return contentType
        }

        /**
         * A stream is read to its end and a string is encoded as UTF-8. Any other value, including
         * null, gives null.
         */
        private fun toByteArray(data: Any?): ByteArray? {
            if (data != null) {
                if (data is InputStream) {
                    return data.readBytes()
                }
                if (data is String) {
                    return data.toByteArray()
                }
            }
            return null
        }

        private fun getContentIdOrRandom(part: Part): String {
            // A Content-ID has its first and last characters removed, so "<abc@host>" becomes
            // "abc@host". Parts without one get a random number string, which is not stable across
            // calls.
            val contentId = (part as? MimeBodyPart)?.contentID
            return if (null == contentId) Math.random()
                .toString() else contentId.substring(1, contentId.length - 1)
        }

        fun parseMimeMessage(byteArray: ByteArray): MimeMessage {
            // The session is created from the JVM system properties with no authenticator, and the
            // whole byte array is parsed into a message.
            val props: Properties = System.getProperties()
            val session: Session = Session.getInstance(props, null)
            val message = MimeMessage(session, ByteArrayInputStream(byteArray))
            return message
        }
    }
