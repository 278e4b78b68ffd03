/*
 * Follow-up to loading an undo or redo entry. On the FX thread it clears focus from the web view,
 * waits 100 ms, then restores the entry's start offset.
 */
package com.prilelia.desktop.view.mails

import io.reactivex.Observable
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import java.util.concurrent.TimeUnit
import javafx.scene.web.WebView

internal class UndoRedoAction(private val webView: WebView, private val editor: HtmlMailEditor, private val undoEntry: HtmlFragment): () -> Unit {
    override fun invoke() {
        Observable.just("")
                .subscribeOn(JavaFxScheduler.platform())
                .map(ClearFocusAction(webView))
                .delay(100, TimeUnit.MILLISECONDS, JavaFxScheduler.platform())
                .map(UndoRedoCompleteAction(editor, undoEntry))
                .subscribe()
    }
}
