package com.prilelia.desktop.network.mail

import app.content.UiUtils
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.MailAuthException
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.model.attachments.MailArchiveFiles
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.MailMessageCache
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.FolderChangeListener
import com.prilelia.desktop.view.mails.LabelWatcher
import com.prilelia.desktop.view.mails.LabelWatchers
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.MailFolderTreeView
import com.prilelia.desktop.view.mails.MailComposerHelper
import com.prilelia.desktop.view.mails.MailMessageContextMenu
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.TestDatabase
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.ServerSocket
import java.util.ResourceBundle
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextInputControl
import javafx.scene.web.HTMLEditor
import javafx.stage.Stage
import javafx.stage.Window
import javax.activation.DataHandler
import javax.mail.internet.MimeBodyPart
import javax.mail.util.ByteArrayDataSource
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.event.MessageChangedEvent
import javax.mail.event.MessageCountEvent
import com.sun.mail.imap.IMAPFolder

/** The mail jobs as the Controller and the mail view run them through MailManager, against GreenMail on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailManagerTest {

    private lateinit var greenMail: GreenMail
    private lateinit var smtp: ServerSetup
    private lateinit var account: MailAccount
    private lateinit var pop3: ServerSetup
    // the main window's context; of its actions the mail view only asks to deselect the other mail lists
    private val context by lazy {
        val bundle = ResourceBundle.getBundle("bundles.lang")
        LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null),
                TestFx.noActions)
    }

    // as IMAPLoginController.onSignIn fills the account (the POP3 login likewise)
    private fun newAccount(address: String, user: String, port: Int, type: MailAccount.MailAccountType): MailAccount {
        val account = MailAccount()
        account.emailaddress = address
        account.username = user
        account.setPassword(UiUtils<String>(), "secret")
        account.imapHost = "127.0.0.1"
        account.imapPort = port
        account.name = "$user@127.0.0.1:$port"
        account.accountType = type
        return account
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @BeforeAll
    fun start() {
        TestFx.start()
        Platform.setImplicitExit(false)
        TestDatabase.open()
        smtp = ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
        val imap = ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP)
        pop3 = ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3)
        greenMail = GreenMail(arrayOf(smtp, imap, pop3))
        greenMail.start()
        greenMail.setUser("anna@example.test", "anna", "secret")
        greenMail.setUser("bert@example.test", "bert", "secret")

        account = newAccount("Anna <anna@example.test>", "anna", imap.port, MailAccount.MailAccountType.IMAP)
        account.smtpHost = "127.0.0.1"
        account.smtpPort = smtp.port
        account.smtpUsername = "anna"
        account.smtpPassword = "secret"
        account.setSync(true)
        MailManager.mailStorage.accountStore.save(account)
    }

    @AfterAll
    fun stop() {
        MailManager.getSyncAdapterFor(account).close()
        greenMail.stop()
    }

    private fun <T> onFx(action: () -> T): T {
        val task = FutureTask(action)
        Platform.runLater(task)
        return task.get(30, TimeUnit.SECONDS)
    }

    private fun awaitReceived(subject: String): MimeMessage {
        val until = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < until) {
            greenMail.receivedMessages.firstOrNull { it.subject == subject }?.let { return it }
            Thread.sleep(200)
        }
        throw AssertionError("GreenMail received no mail \"$subject\"")
    }

    private fun textOf(part: javax.mail.Part): String = when (val content = part.content) {
        is String -> content
        is javax.mail.Multipart -> (0 until content.count).joinToString("\n") { textOf(content.getBodyPart(it)) }
        else -> ""
    }

    private fun until(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < until, what)
            Thread.sleep(200)
        }
    }

    private fun sendMail(to: String, subject: String, mail: MimeMessage = MimeMessage(GreenMailUtil.getSession(smtp)), fill: (MimeMessage) -> Unit) {
        mail.setFrom("carl@example.test")
        mail.setRecipients(javax.mail.Message.RecipientType.TO, to)
        mail.subject = subject
        fill(mail)
        GreenMailUtil.sendMimeMessage(mail)
    }

    private fun withCsv(mail: MimeMessage) {
        val csv = MimeBodyPart()
        csv.dataHandler = DataHandler(ByteArrayDataSource("name;count\nA;1\n", "text/csv"))
        csv.fileName = "list.csv"
        mail.setContent(MimeMultipart(MimeBodyPart().also { it.setText("See the list") }, csv))
    }

    private fun partsOf(part: javax.mail.Part): List<javax.mail.Part> =
            listOf(part) + ((part.content as? javax.mail.Multipart)?.let { mp -> (0 until mp.count).flatMap { partsOf(mp.getBodyPart(it)) } } ?: listOf())

    private fun syncAndFind(subject: String): MailMessage? {
        MailManager.syncMails(null, MailSyncOptions(false, false))
        return ArrayList(MailManager.mailStorage.messages.items).firstOrNull { it?.subject == subject }
    }

    @Test
    fun syncStoresTheMessageOfTheServerWithItsBody() {
        GreenMailUtil.sendTextEmail("anna@example.test", "bert@example.test", "Fetch me", "The body of the mail", smtp)
        assertTrue(greenMail.waitForIncomingEmail(5000, 1))

        val stored = syncAndFind("Fetch me")
        assertNotNull(stored, "the synced message is stored")
        assertTrue(stored!!.mailFrom!!.contains("bert@example.test"), stored.mailFrom)
        val inbox = MailManager.mailStorage.labelMessages.getMessageLabels(stored)
        assertTrue(inbox.any { it.isInboxFolder }, "linked to the inbox")

        MailManager.syncMails(null, MailSyncOptions(false, false))
        assertEquals(1, ArrayList(MailManager.mailStorage.messages.items).count { it?.subject == "Fetch me" }, "a second sync adds no copy")

        val loaded = MailManager.loadImapMessage(stored)
        assertTrue(loaded.isContentDownloaded)
        assertTrue(loaded.bodyPlain.orEmpty().contains("The body of the mail") || loaded.bodyHtml.orEmpty().contains("The body of the mail"),
                "body: " + loaded.bodyPlain + " / " + loaded.bodyHtml)
    }

    /** The layout's "Email folders" module (MailFolderTreeView, as the Controller registers it) lists the account with its folders. */
    @Test
    fun theEmailFoldersModuleShowsTheAccountWithItsFolders() {
        MailManager.syncMails(null, MailSyncOptions(false, false))
        val tree = onFx { MailFolderTreeView(context, NodeColorBinding(), null).treeViewMailFolders }
        val accountItem = tree.root.children.single { it.value.mailAccount?.pk == account.pk }
        assertTrue(accountItem.children.any { it.value.mailLabel!!.isInboxFolder })
    }

    @Test
    fun quickReplyGoesOutOverSmtp() {
        val original = MailMessage()
        original.fkMailAccount = account.pk
        original.mailFrom = "Carl <carl@example.test>"
        original.subject = "Question"
        original.messageId = "<question-1@example.test>"

        MailManager.sendQuickReply(original, "<p>The answer</p>")

        val sent = awaitReceived("Re: Question")
        assertEquals("carl@example.test", (sent.getRecipients(javax.mail.Message.RecipientType.TO)[0] as javax.mail.internet.InternetAddress).address)
        assertTrue(textOf(sent).contains("The answer"))
        assertEquals("<question-1@example.test>", sent.getHeader("In-Reply-To")[0])
        assertTrue(original.answered)
    }

    @Test
    fun aSentMailIsSavedInTheSentFolderOnlyWhileTheAccountSavesSentMails() {
        val store = greenMail.imap.createStore()
        store.connect("anna", "secret")
        store.getFolder("SENT").create(Folder.HOLDS_MESSAGES)
        MailManager.syncMails(null, MailSyncOptions(false, false)) // the account's folders
        fun question(subject: String) = MailMessage().also { it.fkMailAccount = account.pk; it.mailFrom = "carl@example.test"; it.subject = subject }

        MailManager.sendQuickReply(question("Keep a copy"), "<p>Kept</p>")
        account.isSaveSentMails = false // as Settings > Emails saves the check box
        MailManager.mailStorage.accountStore.save(account)
        MailManager.sendQuickReply(question("No copy"), "<p>Not kept</p>")
        account.isSaveSentMails = true
        MailManager.mailStorage.accountStore.save(account)

        val sent = store.getFolder("SENT")
        sent.open(Folder.READ_ONLY)
        val subjects = sent.messages.map { it.subject }
        store.close()
        assertTrue("Re: Keep a copy" in subjects && "Re: No copy" !in subjects, subjects.toString())
    }

    @Test
    fun markingAsReadReachesTheServer() {
        GreenMailUtil.sendTextEmail("anna@example.test", "dora@example.test", "Read me", "Unread so far", smtp)
        assertTrue(greenMail.waitForIncomingEmail(5000, 1))
        val stored = syncAndFind("Read me")!!
        assertTrue(!stored.seen)

        MailManager.setMessagesSeen(listOf(stored), true)

        val store = greenMail.imap.createStore()
        store.connect("anna", "secret")
        var seen = false
        val until = System.currentTimeMillis() + 30000
        while (!seen && System.currentTimeMillis() < until) {
            Thread.sleep(200)
            val folder = store.getFolder("INBOX")
            folder.open(Folder.READ_ONLY)
            seen = folder.messages.first { it.subject == "Read me" }.isSet(Flags.Flag.SEEN)
            folder.close(false)
        }
        store.close()
        assertTrue(seen, "the server has the message as read")
    }

    @Test
    fun composerSendsOverSmtp() {
        val context = LayoutContext(ResourceBundle.getBundle("bundles.lang"), null, null)
        onFx { MailComposerHelper.openNewMail(account.pk, context, "Eve <eve@example.test>", "From the composer", "<p>Composed body</p>") }
        val stage = onFx { Window.getWindows().filterIsInstance<Stage>().first { it.title == context.bundle.getString("sendasemail") } }
        val until = System.currentTimeMillis() + 30000
        while (!onFx { (stage.scene.lookup("#htmlEditor") as HTMLEditor).htmlText.contains("Composed body") }) {
            assertTrue(System.currentTimeMillis() < until, "the composer shows the body")
            Thread.sleep(200)
        }

        onFx { (stage.scene.lookup("#buttonSend") as Button).fire() }

        val sent = awaitReceived("From the composer")
        assertEquals("eve@example.test", (sent.getRecipients(javax.mail.Message.RecipientType.TO)[0] as javax.mail.internet.InternetAddress).address)
        assertTrue((sent.from[0] as javax.mail.internet.InternetAddress).address == "anna@example.test")
        assertTrue(textOf(sent).contains("Composed body"))
    }

    /**
     * Reply and Reply all of the mail list open the composer with the addresses of the answered mail: a raw Reply-To
     * list without a space after the comma, and a mail the account got only as Bcc (no To header).
     */
    @Test
    fun repliesGoToTheAddressesOfTheAnsweredMail() {
        fun reply(mail: MailMessage, replyAll: Boolean): List<String> {
            onFx { MailComposerHelper.openReply(mail, context, replyAll) }
            val stage = onFx { Window.getWindows().filterIsInstance<Stage>().last { it.title == context.bundle.getString("sendasemail") } }
            until("the composer quotes the mail") { onFx { (stage.scene.lookup("#htmlEditor") as HTMLEditor).htmlText.contains(mail.bodyHtml!!) } }
            onFx { (stage.scene.lookup("#buttonSend") as Button).fire() }
            return awaitReceived("Re: " + mail.subject).getRecipients(javax.mail.Message.RecipientType.TO).map { (it as javax.mail.internet.InternetAddress).address }
        }
        fun mail(subject: String, fill: (MailMessage) -> Unit) = MailMessage().also {
            it.fkMailAccount = account.pk
            it.mailFrom = "Carl <carl@example.test>"
            it.subject = subject
            it.bodyHtml = "<p>Body of $subject</p>"
            fill(it)
        }

        val withReplyTo = mail("Team dinner") { it.mailTo = "anna@example.test"; it.mailReplyTo = "dora@example.test,emil@example.test" }
        assertEquals(listOf("dora@example.test", "emil@example.test"), reply(withReplyTo, false))

        val bccOnly = mail("Blind copy") { it.mailCc = "dora@example.test" } // mailTo stays null
        assertEquals(listOf("carl@example.test", "dora@example.test"), reply(bccOnly, true))
    }

    @Test
    fun aRefusedLoginIsReportedAsMailAuthException() {
        val wrong = MailAccount()
        wrong.emailaddress = "anna@example.test"
        wrong.username = "anna"
        wrong.setPassword(UiUtils<String>(), "wrong")
        wrong.imapHost = account.imapHost
        wrong.imapPort = account.imapPort
        wrong.name = "wrong password"
        wrong.accountType = MailAccount.MailAccountType.IMAP
        wrong.setSync(false)
        MailManager.mailStorage.accountStore.save(wrong)

        // what Controller.onSyncEmails shows as the login error of the account
        assertThrows(MailAuthException::class.java) { MailManager.syncAccountNow(wrong) }
    }

    @Test
    fun anHtmlOnlyMailOpensWithItsBody() {
        // without a Message-ID, as Python's smtplib sends it: the program finds it on the server by its UID
        val noMessageId = object : MimeMessage(GreenMailUtil.getSession(smtp)) { override fun updateMessageID() {} }
        sendMail("anna@example.test", "Only HTML", noMessageId) { it.setContent("<p>An <b>HTML</b> body about &#60;i&#62;tags&#60;/i&#62;</p>", "text/html; charset=UTF-8") }
        until("the mail arrives") { greenMail.receivedMessages.any { it.subject == "Only HTML" } }
        val stored = syncAndFind("Only HTML")!!

        // as CalendarActionsImpl opens a mail in its window
        val view = onFx { EmailView(context, SimpleObjectProperty(MailThread2(FXCollections.observableArrayList(stored), stored)), EmailView.DisplayMode.ONLY_EMAIL, false) }
        until("the mail view shows the body") { onFx { view.htmlContent.orEmpty().contains("An <b>HTML</b> body") } }
        // escaped markup is shown as text
        assertTrue(onFx { view.htmlContent.orEmpty() }.contains("about &lt;i&gt;tags&lt;/i&gt;"), view.htmlContent)
    }

    @Test
    fun pop3StoresTheReceivedMail() {
        val pop3Account = newAccount("bert@example.test", "bert", pop3.port, MailAccount.MailAccountType.POP3)
        MailManager.mailStorage.accountStore.save(pop3Account)
        MailArchiveFiles.mailArchiveFile(pop3Account.pk).parentFile.mkdirs() // the data folder, made at the program's start
        sendMail("bert@example.test", "By POP3") { withCsv(it) }
        until("the mail arrives") { greenMail.receivedMessages.any { it.subject == "By POP3" } }

        MailManager.syncAccountNow(pop3Account)

        val stored = ArrayList(MailManager.mailStorage.messages.items).first { it?.subject == "By POP3" && it.fkMailAccount == pop3Account.pk }
        assertTrue(MailManager.loadImapMessage(stored).bodyHtml.orEmpty().contains("See the list"), stored.bodyHtml)
        assertEquals(1, stored.attachmentsCount)
    }

    @Test
    fun forwardingSendsTheAttachment() {
        sendMail("anna@example.test", "With a list") { withCsv(it) }
        until("the mail arrives") { greenMail.receivedMessages.any { it.subject == "With a list" } }
        val stored = MailManager.loadImapMessage(syncAndFind("With a list")!!)

        onFx { AppUtils.openForwardMail(context, stored, account.pk, false) }
        val stage = onFx { Window.getWindows().filterIsInstance<Stage>().last { it.title == context.bundle.getString("sendasemail") } }
        until("the composer holds the attachment") { onFx { (stage.scene.lookup("#splitPane") as SplitPane).items.any { it is ListView<*> && it.items.isNotEmpty() } } }
        onFx {
            (stage.scene.lookup("#textFieldTo") as TextInputControl).text = "Fred <fred@example.test>"
            (stage.scene.lookup("#buttonSend") as Button).fire()
        }

        val sent = awaitReceived("Fwd: With a list")
        assertTrue(partsOf(sent).any { it.isMimeType("text/csv") && String(it.inputStream.readBytes()).contains("A;1") }, "the list goes along")
        until("the composer closes") { !onFx { stage.isShowing } }
    }

    @Test
    fun moveToFolderMovesTheMailOnTheServer() {
        val store = greenMail.imap.createStore()
        store.connect("anna", "secret")
        store.getFolder("Projects").create(Folder.HOLDS_MESSAGES)
        GreenMailUtil.sendTextEmail("anna@example.test", "gina@example.test", "Move me", "To the projects", smtp)
        until("the mail arrives") { greenMail.receivedMessages.any { it.subject == "Move me" } }
        val stored = syncAndFind("Move me")!!

        // the list's context menu: "Move to folder", then the folder's button in the dialog it opens
        val owner = onFx { Stage() }
        onFx { MailMessageContextMenu(context, listOf(stored), owner).createMenu().items.first { it.text == context.bundle.getString("movetofolder") }.fire() }
        val button = onFx { Window.getWindows().flatMap { it.scene?.root?.lookupAll(".button").orEmpty() }.filterIsInstance<Button>().first { it.text == "Projects" } }
        onFx { button.fire() }

        until("the server has the mail in Projects") {
            val folder = store.getFolder("Projects")
            folder.open(Folder.READ_ONLY)
            val moved = folder.messages.any { it.subject == "Move me" }
            folder.close(false)
            moved
        }
        store.close()
    }

    @Test
    fun deletingAServerSearchResultDeletesTheStoredMailOnTheServer() {
        GreenMailUtil.sendTextEmail("anna@example.test", "bert@example.test", "Picnic", "Bring zucchini", smtp)
        GreenMailUtil.sendTextEmail("anna@example.test", "bert@example.test", "Concert", "Two seats", smtp)
        until("the mails arrive") { greenMail.receivedMessages.count { it.subject == "Picnic" || it.subject == "Concert" } == 2 }
        val stored = syncAndFind("Picnic")!!
        MailManager.setMessagesSeen(listOf(stored), true) // as opening it does; the change waits for the next sync
        val inbox = MailManager.mailStorage.labels.getSortedLabels(account.pk).first { it.isInboxFolder }
        val found = MailManager.getSyncAdapterFor(account).getMessages2("zucchini", inbox, null).single()

        // the mail list's Delete, confirmed in its dialog
        Platform.runLater { MailManager.deleteMessages(listOf(found), context, null, Runnable {}) }
        var delete: Button? = null
        until("the confirmation shows") {
            delete = onFx { Window.getWindows().flatMap { it.scene?.root?.lookupAll(".button").orEmpty() }.filterIsInstance<Button>().firstOrNull { it.text == context.bundle.getString("delete") } }
            delete != null
        }
        onFx { delete!!.fire() }

        until("the mail is gone from the server") { greenMail.receivedMessages.none { it.subject == "Picnic" } }
        assertTrue(greenMail.receivedMessages.any { it.subject == "Concert" }, "the other mail stays")
        MailManager.syncMails(null, MailSyncOptions(false, false))
        assertTrue(ArrayList(MailManager.mailStorage.messages.items).none { it?.subject == "Picnic" }, "no local copy stays")
    }

    /** Switching the mail list between folders (MailListView's LabelWatchers) keeps only the shown folder watched on the server. */
    @Test
    fun switchingFoldersWatchesOnlyTheShownFolder() {
        val store = greenMail.imap.createStore()
        store.connect("anna", "secret")
        listOf("Alpha", "Beta").forEach { store.getFolder(it).create(Folder.HOLDS_MESSAGES) }
        store.close()
        MailManager.syncMails(null, MailSyncOptions(false, false)) // the account's folders
        val labels = MailManager.mailStorage.labels.getSortedLabels(account.pk)
        val watchers = LabelWatchers { _, _ -> }

        listOf("INBOX", "Alpha", "Beta").forEach { name -> watchers.watchLabel(labels.first { it.name == name }) }

        val imap = MailManager.getSyncAdapterFor(account) as IMAPSync
        assertEquals(listOf("Beta"), synchronized(imap.keepAliveThreads) { imap.keepAliveThreads.map { it.folderName } })
        watchers.watchLabel(null)

        // a stopped watch closes its folder, which gives the connection back
        val watched = ArrayList<IMAPFolder>()
        val listener = object : FolderChangeListener {
            override fun setFolder(folder: IMAPFolder?) { watched.add(folder!!) }
            override fun messageChanged(e: MessageChangedEvent?) {}
            override fun messagesAdded(e: MessageCountEvent?) {}
            override fun messagesRemoved(e: MessageCountEvent?) {}
        }
        repeat(2) { imap.syncLabel("Alpha", listener) }
        until("the stopped watch closes its folder") { !watched.single().isOpen }
    }

    /** The mail list's folder watch (MailListView's LabelWatchers) tells the list of a new mail in the shown folder. */
    @Test
    fun theWatchedFolderTellsTheListOfANewMail() {
        MailManager.syncMails(null, MailSyncOptions(false, false)) // the account's folders
        val changes = ArrayList<String>()
        val watchers = LabelWatchers { type, label -> synchronized(changes) { changes.add("$type ${label.name}") } }
        watchers.watchLabel(MailManager.mailStorage.labels.getSortedLabels(account.pk).first { it.name == "INBOX" })
        try {
            GreenMailUtil.sendTextEmail("anna@example.test", "dora@example.test", "While watched", "New", smtp)
            // the watched folder asks the server for news, as FolderIdleTask's NOOP does
            val watcher = (LabelWatchers::class.java.getDeclaredField("watchers").apply { isAccessible = true }.get(watchers) as List<*>).single()
            val folder = MailFolderListener::class.java.getDeclaredField("folder").apply { isAccessible = true }
                    .get((watcher as LabelWatcher).watcherInterface) as IMAPFolder
            until("the watch tells of the new mail") { folder.messageCount; synchronized(changes) { "MESSAGE_COUNT INBOX" in changes } }
        } finally {
            watchers.watchLabel(null)
        }
    }

    /** A reload of the stored messages (the list MailRepository keeps) hands no message to the add or remove handlers. */
    @Test
    fun reloadingTheMessageListLeavesTheStoredMessagesAlone() {
        Database.getInstance().save(MailMessage().also { it.fkMailAccount = account.pk; it.subject = "Stored" })
        val handled = ArrayList<String?>()
        val messages = MailMessageCache(MailMessage::class.java, null, { handled.add("added " + it.subject) }, { handled.add("removed " + it.subject) })

        messages.reload()

        assertEquals(emptyList<String>(), handled)
    }
}
