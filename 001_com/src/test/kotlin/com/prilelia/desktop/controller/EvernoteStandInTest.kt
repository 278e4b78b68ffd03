package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.EvernoteStub
import com.prilelia.desktop.view.evernote.EvernoteDetailsView
import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** An Evernote account against the stand-in: signed in through the browser (OAuth 1), its notes synced, an edited note uploaded. */
@Tag("standins")
class EvernoteStandInTest {
    private val bundle = ResourceBundle.getBundle("bundles.lang")

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
    }

    @Test
    fun signsInThroughTheBrowserAndLoadsTheUser() {
        val stub = StandIns.server.stub<EvernoteStub>()
        TestDatabase.openCalendarData(bundle)
        val account = Account().apply { accountType = Account.AccountType.EVERNOTE }
        val done = CompletableFuture<Unit>()
        Platform.runLater { EvernoteBrowserLoginController(LayoutContext(bundle, null, null), account, { done.complete(Unit) }, null, "") }
        done.get(60, TimeUnit.SECONDS)
        assertEquals(listOf(stub.user.id, stub.user.username, stub.user.shardId), listOf(account.evernoteUserId, account.name, account.evernoteShardId))
        assertEquals(account.pk, Database.getInstance().selectWhere(Account::class.java, "1=1", null).single().pk)
    }

    @Test
    fun syncsTheNotebooksAndNotesAndUploadsAnEditedNote() {
        val stub = StandIns.server.stub<EvernoteStub>()
        val work = stub.addNote(stub.addNotebook("Work").guid, "Plan", "Milestones")
        val data = TestDatabase.openCalendarData(bundle)
        val account = Account().apply { accountType = Account.AccountType.EVERNOTE; setOauth2accesstoken(stub.newAccessToken(), UiUtils<Any>()) }
        AccountManager.getInstance(bundle).addAccount(account)
        val manager = EvernoteManager.getInstance()

        manager.syncNotes(data, account, bundle)
        FxThread.runAndWait {}
        assertEquals(stub.notebooks.values.map { it.name }.toSet(), manager.notebooks.map { it.title }.toSet())
        val notes = Database.getInstance().selectWhere(Note::class.java, "1=1", null)
        assertEquals(stub.notes.values.map { it.title to it.guid }.toSet(), notes.map { it.title to it.identifier }.toSet())

        val plan = notes.single { it.identifier == work.guid }
        plan.title = "Plan 2027"
        plan.content = work.content.replace("Milestones", "Milestones and dates")
        EvernoteManager.updateNote(plan, LayoutContext(bundle, null, null), EvernoteManager.getNoteBook(plan))
        assertEquals("Plan 2027", stub.notes[work.guid]!!.title)
        assertEquals(true, "Milestones and dates" in stub.notes[work.guid]!!.content)

        // the note's window (EvernoteDetailsView) saves its edited text with its markup
        lateinit var view: EvernoteDetailsView
        FxThread.runAndWait { view = EvernoteDetailsView(plan, LayoutContext(bundle, data, null), EvernoteManager.getNoteBook(plan), true); Stage().apply { scene = Scene(view) }.show() }
        val end = System.currentTimeMillis() + 30000
        var loading = true
        while (loading && System.currentTimeMillis() < end) FxThread.runAndWait { loading = view.progressIndicator.isVisible }
        FxThread.runAndWait { view.tfTitle.text = "Plan 2027"; view.htmlEditor.htmlText = "<p>Milestones <b>and dates</b></p>"; view.onSave(null) }
        while ("<b>and dates</b>" !in stub.notes[work.guid]!!.content && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(true, "<b>and dates</b>" in stub.notes[work.guid]!!.content, stub.notes[work.guid]!!.content)
    }
}
