package com.prilelia.desktop

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.lang.reflect.Proxy
import java.util.ResourceBundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.stage.Window
import javafx.collections.FXCollections

/** Starts the JavaFX thread once for the tests that need it (the program's own start does it in PrileLia). */
object TestFx {

    fun start() {
        try {
            // startup throws IllegalStateException once the toolkit runs, so every test class in
            // the same JVM can call start.
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already started
        }
        // As PrileLia: the JavaFX thread keeps running when the last window closes
        Platform.setImplicitExit(false)
    }

    /** The main window's Controller with the bundle and data that PrileLia's start gives it, without its window. */
    fun controller(bundle: ResourceBundle, data: CalendarDataManager): Controller {
        val controller = Controller()
        controller.resourceBundle = bundle
        controller.calendarData = data
        return controller
    }

    /** Main window actions that do nothing, for the views these tests build without the window. */
    val noActions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CalendarActionsManager::class.java)) { _, _, _ -> null } as CalendarActionsManager

    /** The node and every node below it. */
    fun nodes(node: Node): List<Node> = listOf(node) + ((node as? Parent)?.childrenUnmodifiable?.flatMap { nodes(it) } ?: emptyList())

    /** Waits for a dialog with an OK button (a confirmation the program shows) and presses it. */
    fun pressOk() {
        var ok: Button? = null
        // The window list is read on the JavaFX thread and read again until the dialog is there;
        // there is no time limit.
        while (ok == null) onFxThread { ok = Window.getWindows().firstNotNullOfOrNull { (it.scene?.root as? DialogPane)?.lookupButton(ButtonType.OK) as? Button } }
        onFxThread { ok!!.fire() }
        // runLater runs in order, so this empty action returns only after what the OK button
        // queued has run.
        onFxThread { }
    }

    /** Runs the action on the JavaFX thread and waits for it. */
    fun onFxThread(action: () -> Unit) {
        val done = CountDownLatch(1)
        // The count-down sits in finally so a throwing action still frees the caller. Calling this
        // on the JavaFX thread itself would block forever.
        Platform.runLater { try { action() } finally { done.countDown() } }
        done.await()
    }

    /** Opens the mail as CalendarActionsImpl opens one in its window, waits until the view shows [text]; @return what it shows. */
    fun openMail(context: LayoutContext, message: MailMessage, text: String): String? {
        lateinit var view: EmailView
        onFxThread { view = EmailView(context, SimpleObjectProperty(MailThread2(FXCollections.observableArrayList(message), message)), EmailView.DisplayMode.ONLY_EMAIL, false) }
        val until = System.currentTimeMillis() + 30000
        // Polls every 200 ms for up to 30 s, then returns what is shown either way, so the
        // caller's assert reports it.
        while (!view.htmlContent.orEmpty().contains(text) && System.currentTimeMillis() < until) Thread.sleep(200)
        return view.htmlContent
    }

    /** Waits until the JavaFX thread and the program's thread pool have run what a task sync left them (the lists' reload). */
    fun settle() {
        val pool = CalendarDataManager.threadPool as ThreadPoolExecutor
        // Runs twice because work on the JavaFX thread can queue pool tasks, and pool tasks can
        // post back to the JavaFX thread.
        repeat(2) {
            onFxThread {}
            while (pool.activeCount > 0 || pool.queue.isNotEmpty()) Thread.sleep(20)
        }
        onFxThread {}
    }
}
