// Stands in for Exchange Web Services (EWS SOAP, as ews-java-api speaks it for Exchange2010_SP2): Office 365 at
// outlook.office365.com/EWS/Exchange.asmx (Bearer tokens of the Microsoft sign-in stand-in) and an on-premises
// Exchange at mail.stubmail.example/EWS/Exchange.asmx (Basic with the one user anna@stubmail.example / secret).
// Each user has a mailbox in memory: the well-known folders and those the program creates, the items the program
// creates (kept as it sent them, with their attachments and the ids, change keys and times given here; a moved item
// gets a new id, as in Exchange), their changes for SyncFolderItems, user configurations (the category list), the out-of-office settings, and
// the mails sent to a user of the stand-in delivered to that user's inbox. ResolveNames finds the users of the
// stand-in and the contacts of the mailbox.
package com.prilelia.stubs

import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.StringWriter
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

class ExchangeStub(private val microsoft: MicrosoftOAuthStub) : Stub {
    override val routes = listOf("outlook.office365.com/EWS/Exchange.asmx", "mail.stubmail.example/EWS/Exchange.asmx")

    val user = "anna@stubmail.example"
    val password = "secret"
    val mailboxes = ConcurrentHashMap<String, Mailbox>()

    class Folder(val id: String, val parent: String?, var name: String, val type: String, val folderClass: String)

    class Mailbox(val owner: String) {
        val folders = LinkedHashMap<String, Folder>()
        /** The items by id, each its element (t:CalendarItem, t:Message, t:Contact, t:Task, ...). */
        val items = LinkedHashMap<String, Element>()
        /** Every change in order: folder id to item id (a deleted item's id is no longer in [items]). */
        val changes = ArrayList<Pair<String, String>>()
        /** The user configurations by "folder/name": their XmlData (base64). */
        val configurations = HashMap<String, String>()
        /** The out-of-office settings as SetUserOofSettings last gave them (state, audience, duration, replies); none until then. */
        var oofSettings: Element? = null

        init {
            folder("msgfolderroot", null, "Top of Information Store", "Folder", "IPF.Note")
            for ((id, name) in listOf("inbox" to "Inbox", "sentitems" to "Sent Items", "drafts" to "Drafts", "deleteditems" to "Deleted Items", "outbox" to "Outbox",
                    "junkemail" to "Junk E-Mail"))
                folder(id, "msgfolderroot", name, "Folder", "IPF.Note")
            folder("calendar", "msgfolderroot", "Calendar", "CalendarFolder", "IPF.Appointment")
            folder("contacts", "msgfolderroot", "Contacts", "ContactsFolder", "IPF.Contact")
            folder("tasks", "msgfolderroot", "Tasks", "TasksFolder", "IPF.Task")
        }

        /** A new folder; the well-known ones have their well-known name as id. */
        fun folder(id: String, parent: String?, name: String, type: String, folderClass: String) =
            Folder(id, parent, name, type, folderClass).also { folders[id] = it }

        fun folderOf(item: Element) = child(item, "ParentFolderId")!!.getAttribute("Id")

        /** Stores [item] in [folder] as a new item or a change of one: new change key and modification time. */
        fun save(item: Element, folder: String) {
            val id = child(item, "ItemId")?.getAttribute("Id") ?: UUID.randomUUID().toString()
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
            setChild(item, "ItemId", mapOf("Id" to id, "ChangeKey" to UUID.randomUUID().toString()))
            setChild(item, "ParentFolderId", mapOf("Id" to folder))
            if (child(item, "DateTimeCreated") == null) setChild(item, "DateTimeCreated", text = now)
            setChild(item, "LastModifiedTime", text = now)
            // what Exchange sets itself on an item that the program does not give
            val mailbox = "<t:Mailbox><t:Name>$owner</t:Name><t:EmailAddress>$owner</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>"
            val defaults = "<t:Body BodyType=\"Text\"/><t:Sensitivity>Normal</t:Sensitivity><t:Importance>Normal</t:Importance><t:HasAttachments>false</t:HasAttachments>" + mapOf(
                "CalendarItem" to "<t:IsAllDayEvent>false</t:IsAllDayEvent><t:IsCancelled>false</t:IsCancelled><t:UID>${UUID.randomUUID()}</t:UID>" +
                    "<t:LegacyFreeBusyStatus>Busy</t:LegacyFreeBusyStatus><t:ReminderIsSet>true</t:ReminderIsSet><t:ReminderMinutesBeforeStart>15</t:ReminderMinutesBeforeStart>" +
                    "<t:IsRecurring>false</t:IsRecurring><t:IsMeeting>false</t:IsMeeting><t:CalendarItemType>Single</t:CalendarItemType>" +
                    "<t:MyResponseType>Organizer</t:MyResponseType><t:Organizer>$mailbox</t:Organizer>",
                "Message" to "<t:IsRead>true</t:IsRead><t:From>$mailbox</t:From><t:Sender>$mailbox</t:Sender><t:IsDraft>false</t:IsDraft>" +
                    "<t:DateTimeSent>$now</t:DateTimeSent><t:DateTimeReceived>$now</t:DateTimeReceived><t:InternetMessageId>&lt;$id@stubmail.example&gt;</t:InternetMessageId>",
                "Task" to "<t:Status>NotStarted</t:Status><t:IsComplete>false</t:IsComplete><t:PercentComplete>0</t:PercentComplete>")[item.localName].orEmpty()
            if (item.localName == "Contact") child(item, "CompleteName")?.let { item.removeChild(it) }
            val names = listOf("GivenName", "MiddleName", "Surname").map { child(item, it)?.textContent.orEmpty() }
            val completeName = "<t:CompleteName><t:FirstName>${names[0]}</t:FirstName><t:MiddleName>${names[1]}</t:MiddleName><t:LastName>${names[2]}</t:LastName>" +
                    "<t:FullName>${names.filter { it.isNotEmpty() }.joinToString(" ")}</t:FullName></t:CompleteName>"
            for (value in fragment(defaults + if (item.localName == "Contact") completeName else "").filter { child(item, it.localName) == null })
                item.appendChild(item.ownerDocument.importNode(value, true))
            items[id] = item
            changes.add(folder to id)
        }

        // No DeleteType is read, so a deleted item is always gone at once. Exchange with
        // MoveToDeletedItems puts it in Deleted Items instead.
        fun delete(id: String) = items.remove(id)?.let { changes.add(folderOf(it) to id) }

        /** Moves [item] into [folder] with a new id, as in Exchange: deleted from its folder, new in the target folder. */
        fun move(item: Element, folder: String) {
            delete(child(item, "ItemId")!!.getAttribute("Id"))
            item.removeChild(child(item, "ItemId"))
            save(item, folder)
        }
    }

    fun mailbox(user: String) = mailboxes.getOrPut(user.lowercase()) { Mailbox(user.lowercase()) }

    /** Stores an item given as EWS XML (e.g. <t:CalendarItem>...) in a folder of the user's mailbox, as Outlook would. */
    fun insert(user: String, folder: String, item: String) = mailbox(user).let { box -> synchronized(box) { box.save(fragment(item).first(), folder) } }

    override fun handle(call: Call) {
        val owner = when {
            call.header("Authorization")?.startsWith("Bearer ") == true -> microsoft.user(call) ?: return
            call.header("Authorization") == "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()) -> user
            else -> {
                call.exchange.responseHeaders.set("WWW-Authenticate", "Basic realm=\"EWS\"")
                return call.respond(401)
            }
        }
        val request = parse(call.body.inputStream()).documentElement
        val operation = elements(child(request, "Body")!!).first()
        if (operation.localName == "GetStreamingEvents") return stream(call, operation)
        if (operation.localName.endsWith("UserOofSettingsRequest")) return call.respond(200, soap(oof(operation)).toByteArray(), "text/xml; charset=utf-8")
        val mailbox = mailbox(owner)
        val answer = synchronized(mailbox) { answer(mailbox, operation) }
        call.respond(200, envelope(operation.localName + "Response", answer).toByteArray(), "text/xml; charset=utf-8")
    }

    /** The response messages of one operation. */
    private fun answer(box: Mailbox, op: Element): String = when (op.localName) {
        "GetFolder" -> elements(child(op, "FolderIds")!!).joinToString("") { id ->
            box.folders[folderId(box, id)]?.let { success("GetFolder", "<m:Folders>${folderXml(box, it)}</m:Folders>") }
                ?: error("GetFolder", "ErrorFolderNotFound")
        }
        "FindFolder" -> elements(child(op, "ParentFolderIds")!!).joinToString("") { id ->
            val parent = folderId(box, id)
            val deep = op.getAttribute("Traversal") == "Deep"
            val found = box.folders.values.filter { if (deep) isBelow(box, it, parent) else it.parent == parent }
            success("FindFolder", "<m:RootFolder TotalItemsInView=\"${found.size}\" IncludesLastItemInRange=\"true\"><t:Folders>" +
                    found.joinToString("") { folderXml(box, it) } + "</t:Folders></m:RootFolder>")
        }
        "CreateFolder" -> elements(child(op, "Folders")!!).joinToString("") { folder ->
            val parent = folderId(box, elements(child(op, "ParentFolderId")!!).first())
            val created = box.folder(UUID.randomUUID().toString(), parent, child(folder, "DisplayName")!!.textContent, folder.localName,
                    child(folder, "FolderClass")?.textContent ?: box.folders.values.first { it.type == folder.localName }.folderClass)
            success("CreateFolder", "<m:Folders><t:${created.type}>${folderIdXml(created)}</t:${created.type}></m:Folders>")
        }
        "UpdateFolder" -> elements(child(op, "FolderChanges")!!).joinToString("") { change ->
            val folder = box.folders[folderId(box, elements(change).first())] ?: return@joinToString error("UpdateFolder", "ErrorFolderNotFound")
            child(change, "DisplayName", true)?.let { folder.name = it.textContent }
            success("UpdateFolder", "<m:Folders><t:${folder.type}>${folderIdXml(folder)}</t:${folder.type}></m:Folders>")
        }
        "DeleteFolder" -> elements(child(op, "FolderIds")!!).joinToString("") { id ->
            val folder = box.folders.remove(folderId(box, id)) ?: return@joinToString error("DeleteFolder", "ErrorFolderNotFound")
            box.items.values.filter { box.folderOf(it) == folder.id }.map { child(it, "ItemId")!!.getAttribute("Id") }.forEach { box.delete(it) }
            success("DeleteFolder", "")
        }
        "ConvertId" -> elements(child(op, "SourceIds")!!).joinToString("") { id ->
            success("ConvertId", "<m:AlternateId xsi:type=\"t:AlternateIdType\" Format=\"${op.getAttribute("DestinationFormat")}\" " +
                    "Id=\"${id.getAttribute("Id")}\" Mailbox=\"${box.owner}\"/>")
        }
        "FindItem" -> elements(child(op, "ParentFolderIds")!!).joinToString("") { id ->
            val folder = folderId(box, id)
            // Only the first Constant below the restriction is used, as a case-insensitive
            // substring of the Subject. Exchange applies the whole restriction, and here paging is
            // ignored too.
            val text = child(op, "Restriction")?.let { child(it, "Constant", true)?.getAttribute("Value") }
            val found = box.items.values.filter { box.folderOf(it) == folder && (text == null ||
                    child(it, "Subject")?.textContent.orEmpty().contains(text, ignoreCase = true)) }
            // Whole items are returned, body and attachments included, whatever shape the request
            // asks for. Exchange's FindItem never returns the body.
            success("FindItem", "<m:RootFolder TotalItemsInView=\"${found.size}\" IncludesLastItemInRange=\"true\"><t:Items>" +
                    found.joinToString("") { xml(it) } + "</t:Items></m:RootFolder>")
        }
        "SyncFolderItems" -> {
            val folder = folderId(box, elements(child(op, "SyncFolderId")!!).first())
            // The sync state here is the count of changes already seen, written as a decimal
            // number, unlike the opaque state Exchange gives. MaxChangesReturned is not read, so
            // every change comes in one answer.
            val from = child(op, "SyncState")?.textContent?.toIntOrNull() ?: 0
            val ids = box.changes.drop(from).filter { it.first == folder }.map { it.second }.distinct()
            success("SyncFolderItems", "<m:SyncState>${box.changes.size}</m:SyncState><m:IncludesLastItemInRange>true</m:IncludesLastItemInRange><m:Changes>" +
                    ids.joinToString("") { id ->
                        val item = box.items[id]
                        when {
                            item == null || box.folderOf(item) != folder -> "<t:Delete><t:ItemId Id=\"$id\"/></t:Delete>"
                            from > 0 && box.changes.take(from).any { it.second == id } -> "<t:Update>${xml(item)}</t:Update>"
                            else -> "<t:Create>${xml(item)}</t:Create>"
                        }
                    } + "</m:Changes>")
        }
        "GetItem" -> elements(child(op, "ItemIds")!!).joinToString("") { id ->
            box.items[id.getAttribute("Id")]?.let { success("GetItem", "<m:Items>${xml(it)}</m:Items>") } ?: error("GetItem", "ErrorItemNotFound")
        }
        "CreateItem" -> elements(child(op, "Items")!!).joinToString("") { item ->
            // as Exchange, a response to a meeting that its organizer has cancelled is refused
            val meeting = child(item, "ReferenceItemId")?.let { box.items[it.getAttribute("Id")] }
            val response = mapOf("AcceptItem" to "Accept", "TentativelyAcceptItem" to "Tentative", "DeclineItem" to "Decline")[item.localName]
            if (response != null && meeting != null && child(meeting, "IsCancelled")?.textContent == "true") return@joinToString error("CreateItem", "ErrorCalendarIsCancelledFor$response")
            val send = op.getAttribute("MessageDisposition").startsWith("Send")
            val saved = child(op, "SavedItemFolderId")?.let { folderId(box, elements(it).first()) }
            // A send always keeps a copy in Sent Items here, even for SendOnly, which in Exchange
            // saves no copy.
            box.save(item, saved ?: if (send) "sentitems" else DEFAULT_FOLDERS[item.localName] ?: "drafts")
            if (send) deliver(item)
            success("CreateItem", if (send) "<m:Items/>" else "<m:Items><t:${item.localName}>${xml(child(item, "ItemId")!!)}</t:${item.localName}></m:Items>")
        }
        "UpdateItem" -> elements(child(op, "ItemChanges")!!).joinToString("") { change ->
            val item = box.items[child(change, "ItemId")!!.getAttribute("Id")] ?: return@joinToString error("UpdateItem", "ErrorItemNotFound")
            // The ChangeKey of the request is never compared with the item's, so a stale key never
            // gives a conflict as it can in Exchange.
            for (update in elements(child(change, "Updates")!!)) {
                val value = child(update, "Item", true) ?: elements(update).firstOrNull { it.localName != "FieldURI" && it.localName != "IndexedFieldURI" && it.localName != "ExtendedFieldURI" }
                val field = elements(update).first()
                when (update.localName) {
                    "SetItemField", "AppendToItemField" -> elements(value!!).forEach { set(item, it, field) }
                    "DeleteItemField" -> remove(item, field)
                }
            }
            box.save(item, box.folderOf(item))
            success("UpdateItem", "<m:Items><t:${item.localName}>${xml(child(item, "ItemId")!!)}</t:${item.localName}></m:Items>" +
                    "<m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>")
        }
        "DeleteItem" -> elements(child(op, "ItemIds")!!).joinToString("") { id ->
            box.delete(id.getAttribute("Id"))?.let { success("DeleteItem", "") } ?: error("DeleteItem", "ErrorItemNotFound")
        }
        "MoveItem" -> elements(child(op, "ItemIds")!!).joinToString("") { id ->
            val item = box.items[id.getAttribute("Id")] ?: return@joinToString error("MoveItem", "ErrorItemNotFound")
            val target = folderId(box, elements(child(op, "ToFolderId")!!).first())
            if (target !in box.folders) return@joinToString error("MoveItem", "ErrorFolderNotFound")
            box.move(item, target)
            success("MoveItem", "<m:Items><t:${item.localName}>${xml(child(item, "ItemId")!!)}</t:${item.localName}></m:Items>")
        }
        "SendItem" -> elements(child(op, "ItemIds")!!).joinToString("") { id ->
            val item = box.items[id.getAttribute("Id")] ?: return@joinToString error("SendItem", "ErrorItemNotFound")
            if (op.getAttribute("SaveItemToFolder") == "true") box.move(item, child(op, "SavedItemFolderId")?.let { folderId(box, elements(it).first()) } ?: "sentitems")
            else box.delete(id.getAttribute("Id"))
            deliver(item)
            success("SendItem", "")
        }
        "CreateAttachment" -> box.items[child(op, "ParentItemId")!!.getAttribute("Id")]?.let { item ->
            val attachments = child(item, "Attachments") ?: item.appendChild(item.ownerDocument.createElementNS(T, "t:Attachments")) as Element
            setChild(item, "HasAttachments", text = "true")
            elements(child(op, "Attachments")!!).joinToString("") { attachment ->
                val added = attachments.appendChild(item.ownerDocument.importNode(attachment, true)) as Element
                setChild(added, "AttachmentId", mapOf("Id" to UUID.randomUUID().toString(), "RootItemId" to child(item, "ItemId")!!.getAttribute("Id"),
                        "RootItemChangeKey" to child(item, "ItemId")!!.getAttribute("ChangeKey")))
                success("CreateAttachment", "<m:Attachments><t:${added.localName}>${xml(child(added, "AttachmentId")!!)}</t:${added.localName}></m:Attachments>")
            }
        } ?: error("CreateAttachment", "ErrorItemNotFound")
        "GetAttachment" -> elements(child(op, "AttachmentIds")!!).joinToString("") { id ->
            box.items.values.flatMap { item -> child(item, "Attachments")?.let { elements(it) }.orEmpty() }
                .firstOrNull { child(it, "AttachmentId")?.getAttribute("Id") == id.getAttribute("Id") }
                ?.let { success("GetAttachment", "<m:Attachments>${xml(it)}</m:Attachments>") } ?: error("GetAttachment", "ErrorItemNotFound")
        }
        "Subscribe" -> success("Subscribe", "<m:SubscriptionId>${UUID.randomUUID()}</m:SubscriptionId>")
        "GetUserConfiguration", "UpdateUserConfiguration", "CreateUserConfiguration" -> {
            val name = child(op, "UserConfigurationName", true)!!
            val key = folderId(box, elements(name).first()) + "/" + name.getAttribute("Name")
            child(op, "XmlData", true)?.let { box.configurations[key] = it.textContent }
            val data = box.configurations[key]
            when {
                op.localName != "GetUserConfiguration" -> success(op.localName, "")
                data == null -> error(op.localName, "ErrorItemNotFound")
                else -> success(op.localName, "<m:UserConfiguration>${xml(name)}<t:XmlData>$data</t:XmlData></m:UserConfiguration>")
            }
        }
        "ResolveNames" -> {
            val text = child(op, "UnresolvedEntry")!!.textContent
            val users = (mailboxes.keys + user).map { it to it } + (if (op.getAttribute("SearchScope") == "ActiveDirectory") emptyList() else
                box.items.values.filter { it.localName == "Contact" }.map { contact ->
                    child(contact, "DisplayName")?.textContent.orEmpty() to child(contact, "EmailAddresses")?.let { child(it, "Entry") }?.textContent.orEmpty() })
            val found = users.filter { (name, address) -> name.contains(text, true) || address.contains(text, true) }
            if (found.isEmpty()) error("ResolveNames", "ErrorNameResolutionNoResults")
            else success("ResolveNames", "<m:ResolutionSet TotalItemsInView=\"${found.size}\" IncludesLastItemInRange=\"true\">" + found.joinToString("") { (name, address) ->
                "<t:Resolution><t:Mailbox><t:Name>$name</t:Name><t:EmailAddress>$address</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType>" +
                        "<t:MailboxType>Mailbox</t:MailboxType></t:Mailbox><t:Contact><t:DisplayName>$name</t:DisplayName></t:Contact></t:Resolution>" } + "</m:ResolutionSet>")
        }
        else -> error(op.localName, "ErrorInvalidRequest")
    }

    /** Get/SetUserOofSettings of the mailbox the request names: Set keeps its settings, Get answers them (disabled, with no replies and the current day, until set). */
    private fun oof(op: Element): String {
        // The mailbox named in the request is read or set whoever signed in. Exchange refuses
        // another user's mailbox without rights.
        val box = mailbox(child(op, "Address", true)!!.textContent)
        val response = op.localName.removeSuffix("Request") + "Response"
        val today = Instant.now().truncatedTo(ChronoUnit.DAYS)
        val duration = "<t:Duration><t:StartTime>$today</t:StartTime><t:EndTime>${today.plus(1, ChronoUnit.DAYS)}</t:EndTime></t:Duration>"
        val settings = synchronized(box) {
            child(op, "UserOofSettings")?.let { set ->
                // As EWS: a Set without a time window keeps the last one, and a reply always has a Message.
                if (child(set, "Duration") == null) set.appendChild(set.ownerDocument.importNode(box.oofSettings?.let { child(it, "Duration") } ?: fragment(duration).first(), true))
                elements(set).filter { it.localName.endsWith("Reply") && child(it, "Message") == null }.forEach { it.appendChild(set.ownerDocument.createElementNS(T, "t:Message")) }
                box.oofSettings = set
            }
            box.oofSettings?.let { elements(it).joinToString("") { setting -> xml(setting) } } ?: ("<t:OofState>Disabled</t:OofState><t:ExternalAudience>All</t:ExternalAudience>$duration" +
                    "<t:InternalReply><t:Message/></t:InternalReply><t:ExternalReply><t:Message/></t:ExternalReply>")
        }
        return "<m:$response><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>" +
                (if (op.localName.startsWith("Get")) "<t:OofSettings>$settings</t:OofSettings><m:AllowExternalOof>All</m:AllowExternalOof>" else "") + "</m:$response>"
    }

    /** Holds the streaming connection of push notifications open for its time (no events are pushed), then closes it. */
    private fun stream(call: Call, op: Element) {
        call.exchange.responseHeaders.set("Content-Type", "text/xml; charset=utf-8")
        call.exchange.sendResponseHeaders(200, 0)
        call.exchange.responseBody.use { out ->
            for (status in listOf("OK", "Closed")) {
                if (status == "Closed") Thread.sleep(60_000L * (child(op, "ConnectionTimeout")?.textContent?.toLongOrNull() ?: 1))
                out.write(envelope("GetStreamingEventsResponse", success("GetStreamingEvents", "<m:ConnectionStatus>$status</m:ConnectionStatus>"))
                    .substringAfter("?>").toByteArray())
                out.flush()
            }
        }
    }

    /** Delivers a sent message to the inboxes of its recipients that are users of the stand-in. */
    private fun deliver(message: Element) {
        for (recipients in listOf("ToRecipients", "CcRecipients", "BccRecipients")) {
            val addresses = child(message, recipients)?.let { elements(it) }.orEmpty().mapNotNull { child(it, "EmailAddress")?.textContent }
            for (address in addresses.filter { it.lowercase() == user || mailboxes.containsKey(it.lowercase()) }) {
                val box = mailbox(address)
                val copy = message.cloneNode(true) as Element
                listOf("ItemId", "ParentFolderId", "DateTimeCreated").forEach { name -> child(copy, name)?.let { copy.removeChild(it) } }
                setChild(copy, "IsRead", text = "false")
                synchronized(box) { box.save(copy, "inbox") }
            }
        }
    }

    /** Sets one property of [item] to [value] (an entry of an indexed property replaces the entry of its key). */
    private fun set(item: Element, value: Element, field: Element) {
        val old = child(item, value.localName)
        if (field.localName == "IndexedFieldURI" && old != null) {
            for (entry in elements(value)) {
                elements(old).firstOrNull { it.getAttribute("Key") == entry.getAttribute("Key") }?.let { old.removeChild(it) }
                old.appendChild(item.ownerDocument.importNode(entry, true))
            }
            return
        }
        old?.let { item.removeChild(it) }
        item.appendChild(item.ownerDocument.importNode(value, true))
    }

    private fun remove(item: Element, field: Element) {
        val name = field.getAttribute("FieldURI").substringAfterLast(':')
        val old = child(item, name) ?: child(item, name + "es") ?: child(item, name + "s") ?: return
        if (field.localName == "IndexedFieldURI") elements(old).filter { it.getAttribute("Key") == field.getAttribute("FieldIndex") }.forEach { old.removeChild(it) }
        else item.removeChild(old)
    }

    private fun folderId(box: Mailbox, id: Element): String =
        if (id.localName == "DistinguishedFolderId") id.getAttribute("Id") else box.folders[id.getAttribute("Id")]?.id ?: id.getAttribute("Id")

    private fun isBelow(box: Mailbox, folder: Folder, parent: String): Boolean =
        folder.parent != null && (folder.parent == parent || isBelow(box, box.folders[folder.parent]!!, parent))

    private fun folderXml(box: Mailbox, folder: Folder): String {
        val inFolder = box.items.values.filter { box.folderOf(it) == folder.id }
        return "<t:${folder.type}>${folderIdXml(folder)}" +
                (folder.parent?.let { "<t:ParentFolderId Id=\"$it\"/>" } ?: "") +
                "<t:FolderClass>${folder.folderClass}</t:FolderClass><t:DisplayName>${folder.name}</t:DisplayName>" +
                "<t:TotalCount>${inFolder.size}</t:TotalCount><t:ChildFolderCount>${box.folders.values.count { it.parent == folder.id }}</t:ChildFolderCount>" +
                "<t:EffectiveRights><t:CreateAssociated>true</t:CreateAssociated><t:CreateContents>true</t:CreateContents>" +
                "<t:CreateHierarchy>true</t:CreateHierarchy><t:Delete>true</t:Delete><t:Modify>true</t:Modify><t:Read>true</t:Read></t:EffectiveRights>" +
                (if (folder.type == "Folder") "<t:UnreadCount>${inFolder.count { child(it, "IsRead")?.textContent == "false" }}</t:UnreadCount>" else "") +
                "</t:${folder.type}>"
    }

    /**
     * A folder's change key is its id and never changes, unlike in Exchange, where each change of
     * the folder gives a new key.
     */
    private fun folderIdXml(folder: Folder) = "<t:FolderId Id=\"${folder.id}\" ChangeKey=\"${folder.id}\"/>"

    private fun success(operation: String, content: String) =
        "<m:${operation}ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>$content</m:${operation}ResponseMessage>"

    private fun error(operation: String, code: String) =
        "<m:${operation}ResponseMessage ResponseClass=\"Error\"><m:MessageText>$code</m:MessageText><m:ResponseCode>$code</m:ResponseCode>" +
                "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:${operation}ResponseMessage>"

    private fun envelope(response: String, messages: String) = soap("<m:$response><m:ResponseMessages>$messages</m:ResponseMessages></m:$response>")

    /**
     * The header always reports Exchange2010_SP2, whatever RequestServerVersion the request names.
     */
    private fun soap(body: String) = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><s:Header><h:ServerVersionInfo MajorVersion="14" MinorVersion="2" MajorBuildNumber="0" MinorBuildNumber="0" Version="Exchange2010_SP2" xmlns:h="$T"/></s:Header>
<s:Body xmlns:m="$M" xmlns:t="$T">$body</s:Body></s:Envelope>"""

    companion object {
        const val T = "http://schemas.microsoft.com/exchange/services/2006/types"
        const val M = "http://schemas.microsoft.com/exchange/services/2006/messages"
        val DEFAULT_FOLDERS = mapOf("CalendarItem" to "calendar", "Contact" to "contacts", "Task" to "tasks")

        fun parse(input: java.io.InputStream) = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(input)

        /** The elements of EWS XML text (t: prefix). */
        fun fragment(xml: String) = elements(parse("<x xmlns:t=\"$T\">$xml</x>".byteInputStream()).documentElement)

        fun elements(parent: Node): List<Element> = (0 until parent.childNodes.length).map { parent.childNodes.item(it) }.filterIsInstance<Element>()

        /** The first child element named [name], or with [deep] the first such element below [parent]. */
        fun child(parent: Element, name: String, deep: Boolean = false): Element? =
            if (deep) parent.getElementsByTagNameNS("*", name).item(0) as Element? else elements(parent).firstOrNull { it.localName == name }

        fun setChild(parent: Element, name: String, attributes: Map<String, String> = emptyMap(), text: String? = null) {
            child(parent, name)?.let { parent.removeChild(it) }
            val element = parent.ownerDocument.createElementNS(T, "t:$name")
            attributes.forEach { (key, value) -> element.setAttribute(key, value) }
            text?.let { element.textContent = it }
            parent.insertBefore(element, parent.firstChild)
        }

        fun xml(element: Element): String = StringWriter().also {
            TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
                .transform(DOMSource(element), StreamResult(it))
        }.toString()
    }
}
