package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.OutOfOfficeExchangeController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.MailDragPreview
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.view.mails.MailFolderItem
import com.prilelia.desktop.view.mails.MailFolderTreeView
import com.prilelia.desktop.view.mails.MailMessageContextMenu
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.ExchangeStub
import java.time.LocalDateTime
import java.util.ResourceBundle
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/** The mail of an on-premises Exchange account through MailManager against the EWS stand-in: receive, read flag, send, move, out of office. */
@Tag("standins")
class ExchangeMailStandInTest {

    @AfterEach
    fun tearDown() {
        // Each test opens its own database through addAccount; it is closed after the test.
        Database.getInstance().close()
    }

    /** Adds the account as the Exchange mail dialog does (the host field takes the EWS URL); @return the main window's context. */
    private fun addAccount(ews: ExchangeStub): LayoutContext {
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = TestDatabase.openCalendarData(bundle)
        val actions = TestFx.noActions
        // The account is added before the context is returned, so every test starts with one
        // Exchange mail account.
        return LayoutContext(bundle, data, actions).also { AccountManager.addMailExchangeAccount(ews.user, ews.password, "https://mail.stubmail.example/EWS/Exchange.asmx", it) }
    }

    /**
     * Runs the action on the FX thread and returns its result. FutureTask.get throws
     * TimeoutException after 30 s, and an ExecutionException if the action threw.
     */
    private fun <T> onFx(action: () -> T): T = FutureTask(action).also { Platform.runLater(it) }.get(30, TimeUnit.SECONDS)

    /** Waits up to 30 s for the condition (the server's or the program's state that a background job changes). */
    private fun until(condition: () -> Boolean) {
        // Polls every 200 ms and never fails on its own. Callers assert after it, so a timeout
        // shows up as a failed assertion.
        val until = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < until) Thread.sleep(200)
    }

    private fun stored(subject: String): MailMessage? {
        // Syncs first, then searches a copy of the message list. Entries may be null, hence the
        // safe call.
        MailManager.syncMails(null, MailSyncOptions(false, false))
        return ArrayList(MailManager.mailStorage.messages.items).firstOrNull { it?.subject == subject }
    }

    @Test
    fun receivesMarksReadAndSends() {
        val ews = StandIns.server.stub<ExchangeStub>()
        val box = ews.mailbox(ews.user)
        ews.insert(ews.user, "inbox", "<t:Message><t:Subject>Fetch me</t:Subject><t:Body BodyType=\"Text\">The body of the mail</t:Body>" +
                "<t:From><t:Mailbox><t:Name>Bert</t:Name><t:EmailAddress>bert@stubmail.example</t:EmailAddress></t:Mailbox></t:From><t:IsRead>false</t:IsRead></t:Message>")
        addAccount(ews)
        fun onServer(subject: String, field: String) = synchronized(box) {
            box.items.values.filter { ExchangeStub.child(it, "Subject")?.textContent == subject }.map { box.folderOf(it) + ":" + ExchangeStub.child(it, field)?.textContent }
        }

        val received = stored("Fetch me")!!
        // On failure the sender text is shown as the message.
        assertTrue(!received.seen && received.mailFrom!!.contains("bert@stubmail.example"), received.mailFrom)

        MailManager.setMessagesSeen(listOf(received), true)
        // The read flag reaches the server in the background, so the test polls before asserting.
        until { onServer("Fetch me", "IsRead") == listOf("inbox:true") }
        assertEquals(listOf("inbox:true"), onServer("Fetch me", "IsRead"))

        val mail = MailMessage()
        mail.mailTo = ews.user
        mail.subject = "Note to self"
        mail.setBodyHtml("<p>Remember</p>")
        // last() is the account addAccount just saved.
        MailManager.send(MailManager.mailStorage.accountStore.items.last(), mail, null)
        // Sending to oneself leaves a read copy in sent items and an unread one in the inbox.
        assertEquals(setOf("sentitems:true", "inbox:false"), onServer("Note to self", "IsRead").toSet())
        assertTrue(stored("Note to self") != null)
    }

    @Test
    fun opensAMailWithItsBodyOnce() {
        val ews = StandIns.server.stub<ExchangeStub>()
        // The body is escaped inside the XML; unescaped it is the HTML the view must show.
        ews.insert(ews.user, "inbox", "<t:Message><t:Subject>Open me</t:Subject><t:Body BodyType=\"HTML\">&lt;p&gt;An &lt;b&gt;HTML&lt;/b&gt; body&lt;/p&gt;</t:Body></t:Message>")
        TestFx.start()
        val context = addAccount(ews)
        val shown = TestFx.openMail(context, stored("Open me")!!, "An <b>HTML</b> body")
        assertTrue(shown.orEmpty().contains("An <b>HTML</b> body"), shown)
        // A sync after opening must not add a second copy of the mail.
        stored("Open me")
        assertEquals(1, ArrayList(MailManager.mailStorage.messages.items).count { it?.subject == "Open me" })
    }

    /** The mail context menu's Move to folder, a drop on a folder of the Email folders module (on another account's folder it changes nothing), then the menu's Trash: each moves the mail once on the server; the program's copy follows. */
    @Test
    fun moveToFolderAndTrashMoveTheMailOnTheServerOnce() {
        val ews = StandIns.server.stub<ExchangeStub>()
        val box = ews.mailbox(ews.user)
        // User folders with ids "<name lowercased>-folder" under the root. assertMovedOnce builds
        // the expected id from that pattern.
        synchronized(box) { listOf("Projects", "Later").forEach { box.folder(it.lowercase() + "-folder", "msgfolderroot", it, "Folder", "IPF.Note") } }
        ews.insert(ews.user, "inbox", "<t:Message><t:Subject>Invoice December</t:Subject></t:Message>")
        TestFx.start()
        val context = addAccount(ews)
        // "folder:item id" for each server copy of the invoice. More than one entry means the mail
        // was copied instead of moved.
        fun onServer() = synchronized(box) { box.items.filterValues { ExchangeStub.child(it, "Subject")?.textContent == "Invoice December" }.map { box.folderOf(it.value) + ":" + it.key } }
        fun menu(item: String) = onFx { MailMessageContextMenu(context, listOf(stored("Invoice December")!!), Stage()).createMenu().items.first { it.text == context.bundle.getString(item) }.fire() }
        fun awaitOnServer(folder: String): String {
            // single() throws inside the wait if the server ever holds zero or two copies, which
            // fails the test at once.
            until { onServer().single().startsWith("$folder:") }
            return onServer().single()
        }
        /** A later sync moves nothing more; the program's copy has the new id, in the one folder of that name alone, with nothing left to upload. */
        fun assertMovedOnce(name: String): MailMessage {
            val moved = awaitOnServer(name.lowercase() + "-folder")
            val again = stored("Invoice December")!!
            assertEquals(listOf(moved), onServer())
            // The program's copy must carry the item id the server gave the moved mail.
            assertEquals(moved, name.lowercase() + "-folder:" + again.mailId)
            val labels = MailManager.mailStorage.labelMessages.getLabelToMessages(again.pk)
            assertEquals(listOf(name), labels.map { MailManager.mailStorage.labels.findLabelById(it.fkMailLabel)?.name })
            // The move must not have created a second folder of that name.
            assertEquals(1, MailManager.mailStorage.labels.getSortedLabels(again.fkMailAccount).count { it.name == name })
            assertTrue(!again.needsUpload && labels.none { it.needsUpload })
            return again
        }

        // "Move to folder", then the folder's button in the dialog it opens
        menu("movetofolder")
        // Finds the dialog's button by scanning every open window for one labelled with the folder
        // name.
        val button = onFx { Window.getWindows().flatMap { it.scene?.root?.lookupAll(".button").orEmpty() }.filterIsInstance<Button>().first { it.text == "Projects" } }
        onFx { button.fire() }
        val again = assertMovedOnce("Projects")

        // dragged from the mail list and dropped on "Later" in the Email folders module
        fun drop(mail: MailMessage, label: MailLabel) {
            // The dragged mail is passed through DragDropContainer.preview, set before the drop as
            // a drag from the mail list would set it.
            DragDropContainer.preview = MailDragPreview(listOf(mail))
            onFx { MailFolderTreeView(context, NodeColorBinding(), null).onDropped(DragEvent(DragEvent.DRAG_DROPPED, null, 0.0, 0.0, 0.0, 0.0,
                    TransferMode.MOVE, null, null, null), MailFolderItem(label, MailManager.mailStorage.accountStore.getByPk(label.fkMailAccount))) }
        }
        drop(again, MailManager.mailStorage.labels.getSortedLabels(again.fkMailAccount).first { it.name == "Later" })
        val later = assertMovedOnce("Later")

        // dropped on "Projects" of another account: the mail and the folders stay as they were
        val other = MailAccount().apply { name = "other"; accountType = MailAccount.MailAccountType.IMAP; setSync(false) }
        MailManager.mailStorage.accountStore.save(other)
        // The first account's folders before the drop, compared after it.
        val folders = MailManager.mailStorage.labels.getSortedLabels(later.fkMailAccount).map { it.label }
        drop(later, MailLabel(other.pk, "Projects", "Projects", MailLabel.LabelType.USER).also { MailManager.mailStorage.labels.addLabel(it) })
        assertMovedOnce("Later")
        assertEquals(folders, MailManager.mailStorage.labels.getSortedLabels(later.fkMailAccount).map { it.label })

        menu("trash")
        // Trash moves the mail to the deleted items folder.
        val trashed = awaitOnServer("deleteditems")
        // A sync after trashing must leave the single server copy as it is.
        stored("Invoice December")
        assertEquals(listOf(trashed), onServer())
    }

    /** The account's "Configure out of office" dialog: unticked for a mailbox never set; what Save stores, ticked or not, is what it shows when opened again. */
    @Test
    fun outOfOfficeIsSavedAndShownAgain() {
        val ews = StandIns.server.stub<ExchangeStub>()
        TestFx.start()
        val context = addAccount(ews)
        // last() is the account addAccount just saved.
        val account = MailManager.mailStorage.accountStore.items.last()
        fun open(): OutOfOfficeExchangeController {
            lateinit var controller: OutOfOfficeExchangeController
            // The init callback keeps the controller and gives it the account before the dialog
            // loads.
            onFx { DialogUtils.openDialog<OutOfOfficeExchangeController>(account.name, "/com/prilelia/desktop/controller/oofexchange.fxml", context, { controller = it; it.account = account }, false) }
            // The progress pane hides once the dialog has loaded the settings from the server.
            until { onFx { !controller.stackPaneProgress.isVisible } }
            return controller
        }

        val first = open()
        // A mailbox never set opens unticked, with loading finished.
        assertFalse(onFx { first.checkSendAutomaticReply.isSelected || first.stackPaneProgress.isVisible })
        val start = LocalDateTime.of(2026, 12, 23, 17, 0)
        val end = LocalDateTime.of(2027, 1, 4, 8, 0)
        onFx {
            first.checkSendAutomaticReply.isSelected = true
            first.dateStart.dateTimeValue = start
            first.dateEnd.dateTimeValue = end
            first.textAreaInternal.text = "Back on January 4"
            first.textAreaExternal.text = "Away until January 4"
            // Save closes the dialog; the wait below treats the closed window as the save being
            // done.
            first.onSave(ActionEvent())
        }
        until { onFx { !first.dateStart.scene.window.isShowing } }
        fun shown(dialog: OutOfOfficeExchangeController) = onFx { listOf(dialog.checkSendAutomaticReply.isSelected,
                dialog.dateStart.dateTimeValue, dialog.dateEnd.dateTimeValue, dialog.textAreaInternal.text.orEmpty(), dialog.textAreaExternal.text.orEmpty()) }
        val again = open()
        // All five fields come back as saved.
        assertEquals(listOf(true, start, end, "Back on January 4", "Away until January 4"), shown(again))

        // unticked (no time window is sent) and an empty internal reply (no message is sent): the last dates and the texts stay
        onFx {
            again.checkSendAutomaticReply.isSelected = false
            again.textAreaInternal.text = ""
            again.onSave(ActionEvent())
        }
        until { onFx { !again.dateStart.scene.window.isShowing } }
        // The dates and the external text come back; the tick and the internal text are cleared.
        assertEquals(listOf(false, start, end, "", "Away until January 4"), shown(open()))
    }
}
