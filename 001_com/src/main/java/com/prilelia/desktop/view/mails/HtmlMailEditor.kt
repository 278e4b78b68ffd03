package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Debouncer
import com.prilelia.desktop.model.json.HtmlMailEditorUtils
import com.prilelia.desktop.persistency.TextStyle
import com.prilelia.desktop.view.FileChooserDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.notshared.LogMemSync
import java.io.File
import java.util.ArrayList
import javafx.application.Platform
import javafx.embed.swing.SwingFXUtils
import javafx.event.EventHandler
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ToolBar
import javafx.scene.input.Clipboard
import javafx.scene.input.KeyEvent
import javafx.scene.web.HTMLEditor
import javafx.scene.web.WebView
import javafx.stage.FileChooser
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import netscape.javascript.JSException
import org.apache.commons.io.FileUtils

/**
 * The HTML editor of the mail composer (and of the account signature): wraps a JavaFX HTMLEditor and runs
 * the scripts for loading, the signature, links, images, emojis and undo/redo in its WebView.
 */
class HtmlMailEditor(val htmlEditor: HTMLEditor, private val textStyle: TextStyle,
                     private val programSettings: LayoutContext, val keepSignature: Boolean) : KeyValueStore {

    // the WebView exists once the HTMLEditor has its skin
    private val webView: WebView by lazy { htmlEditor.lookup("WebView") as WebView }

    /** The signature (HTML) put into the mail, kept to find and replace it later. */
    var pendingHtml: String? = null

    /**
     * ready and initialized are only set by selectFontLater; loaded is set by loadHtmlWithCallback
     * and read through isLoaded.
     */
    var ready = false
    var initialized = false
    private var loaded = false

    private val undoStack: MutableList<HtmlFragment> = ArrayList()
    /**
     * The undo manager works on this very list, so changes through getUndoStack are seen by it.
     */
    private val undoManager = WebUndoManager(undoStack, htmlEditor)
    private var lastUpdateMillis = 0L

    val throttler = Debouncer(500, true)
    val htmlUtils = HtmlMailEditorUtils()
    val htmlLinksDelegate = HtmlLinkEditor(programSettings) { htmlEditor.htmlText }
    val syncMessage = LogMemSync.Message(SelectionTextEditor(this))

    val removeCommentsScript = """
(function removeComments(node) {
    for (var i = node.childNodes.length - 1; i >= 0; i--) {
        var child = node.childNodes[i];
        if (child.nodeType == 8) {
            node.removeChild(child);
        } else {
            removeComments(child);
        }
    }
})(document)
"""

    val removeMetaScript = """
(function removeMeta() {
    var metas = document.getElementsByTagName('meta');
    for (var i = metas.length - 1; i >= 0; i--) {
        metas[i].parentNode.removeChild(metas[i]);
    }
})()
"""

    // spans without attributes only hold their children: put the children in their place
    val removeSpanScript = """
(function removeSpans() {
    var spans = document.getElementsByTagName('span');
    for (var i = spans.length - 1; i >= 0; i--) {
        var span = spans[i];
        if (span.attributes.length == 0) {
            while (span.firstChild) {
                span.parentNode.insertBefore(span.firstChild, span);
            }
            span.parentNode.removeChild(span);
        }
    }
})()
"""

    // line breaks directly in the body are put into paragraphs, so that lists and quotes end at them
    val getEncapsulateBrScript = """
(function encapsulateBr() {
    var children = document.body.childNodes;
    for (var i = children.length - 1; i >= 0; i--) {
        var child = children[i];
        if (child.nodeType == 1 && child.tagName == 'BR') {
            var p = document.createElement('p');
            document.body.insertBefore(p, child);
            p.appendChild(child);
        }
    }
})()
"""

    init {
        htmlLinksDelegate.executeInWebView = this
        whenSkinned {
            installHandlers()
        }
    }

    /**
     * Runs the action now if skinned, else when the skin is set with no skin before it; a skin
     * replacing another does not run it again.
     */
    private fun whenSkinned(action: () -> Unit) {
        if (htmlEditor.skin != null) {
            action()
        } else {
            htmlEditor.skinProperty().addListener { _, oldSkin, _ -> if (oldSkin == null) action() }
        }
    }

    private fun installHandlers() {
        // The handlers need the WebView, which exists only once the skin is set, so they are
        // installed from whenSkinned.
        webView.engine.loadWorker.stateProperty().addListener(LoadProgressListener(this))
        webView.addEventFilter(KeyEvent.KEY_PRESSED, EnterKeyHandler(this, webView))
        webView.addEventFilter(KeyEvent.KEY_PRESSED, KeyPressHandler(this))
        webView.addEventHandler(KeyEvent.KEY_RELEASED, EditorKeyHandler(this, webView))
        val refreshAfterUpdate = RefreshAfterUpdate(this)
        htmlEditor.focusedProperty().addListener { observable, oldValue, newValue -> refreshAfterUpdate(observable, oldValue, newValue) }
        triggerToolbarSetup()
    }

    /**
     * Runs the key as JavaScript in the page. A JSException is printed and gives null, so callers
     * never see it thrown.
     */
    override fun lookupValue(key: String): String? {
        return try {
            webView.engine.executeScript(key)?.toString()
        } catch (e: JSException) {
            e.printStackTrace()
            null
        }
    }

    override fun storeValue(key: String, value: String) {
        // The key is the execCommand name and the value its argument, both escaped for the
        // single-quoted script literal.
        lookupValue("document.execCommand('" + escape(key) + "', false, '" + escape(value) + "')")
    }

    fun buildRestoreSignatureScript(loaded: Boolean): String {
        // When loaded is true the signature is empty, and the script adds nothing.
        val signature = if (loaded) "" else escape(pendingHtml ?: "")
        return """
(function restoreSignature() {
    var signature = document.getElementById('calengoosignature');
    if (signature == null && '$signature'.length > 0) {
        signature = document.createElement('div');
        signature.id = 'calengoosignature';
        signature.innerHTML = '$signature';
        document.body.appendChild(signature);
    }
})()
"""
    }

    /**
     * A null family falls back to Roboto; a size of 10 gives '10pt'.
     */
    fun buildInitWebViewScript(fontCss: String): String = """
(function initWebView() {
    var style = document.createElement('style');
    style.appendChild(document.createTextNode('${escape(fontCss)}'));
    document.head.appendChild(style);
    document.body.style.fontFamily = '${escape(textStyle.family ?: "Roboto")}';
    document.body.style.fontSize = '${textStyle.size}pt';
})()
"""

    fun buildSetCursorScript(searchText: String): String = """
(function setCursor() {
    var sel = window.getSelection();
    sel.removeAllRanges();
    if (window.find('${escape(searchText)}')) {
        window.getSelection().collapseToEnd();
    }
})()
"""

    /** Selects the editor's font in the toolbar once the toolbar is shown. */
    fun selectFontLater() {
        Platform.runLater {
            htmlEditor.lookupAll(".font-menu-button").filterIsInstance<ComboBox<*>>().firstOrNull()?.let {
                @Suppress("UNCHECKED_CAST")
                (it as ComboBox<String>).selectionModel.select(textStyle.family)
            }
            // Both flags are set even when no font combo box is found.
            ready = true
            initialized = true
        }
    }

    fun loadHtml(html: String?, onLoaded: (() -> Unit)? = null) {
        whenSkinned {
            // The listener is added before the text is set, so it sees the load that setting the
            // text starts.
            webView.engine.loadWorker.stateProperty().addListener(LoadSucceededListener(webView, this, onLoaded))
            // Image sources are resolved before the load; a null html loads an empty page.
            htmlEditor.htmlText = htmlLinksDelegate.resolveImageSource(html ?: "", webView)
        }
    }

    fun loadHtmlWithCallback(html: String, searchText: String?, attempt: Int) {
        // The HTML goes to the listener in a holder it shares with this call.
        val htmlRef = Ref.ObjectRef<String>()
        htmlRef.element = html
        webView.engine.loadWorker.stateProperty().addListener(HtmlLoadListener(this, searchText, htmlRef, webView, attempt))
        htmlEditor.htmlText = html
        // Set as soon as the load starts, not when it succeeds.
        loaded = true
    }

    /** The HTML without the ids and handlers the link editing added. */
    fun getCleanHtml(): String {
        // The HTML is read between the link script and bindWebView, so it is taken before the
        // WebView is bound again.
        lookupValue(htmlLinksDelegate.getHtmlText())
        val html = htmlEditor.htmlText
        htmlLinksDelegate.bindWebView(webView)
        return html
    }

    /** Adds the buttons for links and images to the editor's toolbar (the HTMLEditor rebuilds it at times). */
    fun triggerToolbarSetup() {
        // Without a toolbar, for example before skinning, nothing is added.
        val toolBar = htmlEditor.lookup(".top-toolbar") as? ToolBar ?: return
        // The id marks the buttons as added, so repeated calls never add them twice.
        if (toolBar.items.any { it.id == "insertlink" }) {
            return
        }
        val linkButton = Button(programSettings.resourceBundle.getString("insertlink"))
        linkButton.id = "insertlink"
        linkButton.onAction = EventHandler {
            // An empty string goes in when nothing is selected or the script fails.
            htmlLinksDelegate.insertHtmlText(lookupValue("window.getSelection().toString()") ?: "")
        }
        val imageButton = Button(programSettings.resourceBundle.getString("image"))
        imageButton.onAction = EventHandler {
            val chooser = FileChooserDialog()
            chooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"))
            chooser.openFile(htmlEditor.scene.window)?.let { insertImage(it) }
        }
        toolBar.items.addAll(linkButton, imageButton)
    }

    /** Inserts an image file; larger images can be scaled down first. */
    fun insertImage(file: File) {
        // The image is copied so that resizing works on the copy and not the chosen file. The
        // extension is kept, and the copy is removed at JVM exit.
        val tmpFile = File.createTempFile("mailimage", "." + file.extension)
        tmpFile.deleteOnExit()
        FileUtils.copyFile(file, tmpFile)
        // Choices of the dialog: the localized default, then 320, 640 and 1024.
        val options = arrayListOf(programSettings.resourceBundle.getString("defaultstring"), "320", "640", "1024")
        DialogUtils.showOptionDialog(ImageResizeOption(options, tmpFile, this, tmpFile), *options.toTypedArray())
    }

    fun insertImageFor(imageFile: File, tmpFile: File) {
        // Both values sit in a single-quoted script literal, hence escape.
        lookupValue("document.execCommand('insertHTML', false, '<img src=\"" + escape(imageFile.toURI().toString()) +
                "\" alt=\"" + escape(tmpFile.name) + "\">')")
    }

    /** Inserts an image from the clipboard; false if the clipboard holds none. */
    fun pasteClipboardImage(): Boolean {
        // Returns false before any file is created when the clipboard holds no image.
        val image = Clipboard.getSystemClipboard().image ?: return false
        val file = File.createTempFile("clipboard", ".png")
        file.deleteOnExit()
        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file)
        // The one PNG file serves both as the image and as the temp file.
        insertImageFor(file, file)
        return true
    }

    fun insertText(text: String) {
        storeValue("insertText", text)
    }

    fun insertEmoji(emoji: com.uz.emojione.Emoji) {
        storeValue("insertText", emoji.unicode)
    }

    /**
     * Backslashes go first, else the backslashes added before quotes would be doubled. For
     * example, a'b becomes a\'b; LF becomes \n and CR is dropped, so the literal stays on one
     * line.
     */
    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "")

    companion object {
        @JvmStatic
        val lazyText: Lazy<String> = lazy { getLazyValue() }

        @JvmStatic
        val fontCss: String
            get() = lazyText.value

        @JvmStatic
        fun isLoaded(editor: HtmlMailEditor): Boolean = editor.loaded

        @JvmStatic
        fun queryCommandState(editor: HtmlMailEditor, command: String): Boolean =
            editor.lookupValue("document.queryCommandState('" + editor.escape(command) + "')") == "true"

        @JvmStatic
        fun execCommandOn(editor: HtmlMailEditor, command: String) {
            editor.lookupValue("document.execCommand('" + editor.escape(command) + "', false, null)")
        }

        @JvmStatic
        fun getUndoStack(editor: HtmlMailEditor): MutableList<HtmlFragment> = editor.undoStack

        @JvmStatic
        fun getUndoManager(editor: HtmlMailEditor): WebUndoManager = editor.undoManager

        @JvmStatic
        fun getLastUpdateMillis(editor: HtmlMailEditor): Long = editor.lastUpdateMillis

        /** Records an undo position: the page reports its text and cursor offset to the undo manager. */
        @JvmStatic
        fun injectAppBridge(editor: HtmlMailEditor, webView: WebView) {
            editor.lastUpdateMillis = System.currentTimeMillis()
            val window = webView.engine.executeScript("window") as netscape.javascript.JSObject
            // Exposes the undo manager as a script global, so the script below can call it.
            window.setMember("undoManager", editor.undoManager)
            // The offset is the length of the text from the start of the body to the cursor. With
            // "Hello world" and the cursor after "Hello " it is 6; with no selection it is 0.
            editor.lookupValue("""
(function reportCursor() {
    var sel = window.getSelection();
    var offset = 0;
    if (sel.rangeCount) {
        var range = document.createRange();
        range.setStart(document.body, 0);
        range.setEnd(sel.getRangeAt(0).startContainer, sel.getRangeAt(0).startOffset);
        offset = range.toString().length;
    }
    undoManager.receiveCursorPositionAndCreateUndoPosition('' + offset);
})()
""")
        }

        /** Puts the cursor at the text offset an undo position recorded. */
        @JvmStatic
        fun restoreRangePosition(editor: HtmlMailEditor, startOffset: String) {
            // A non-numeric offset becomes 0. Text nodes are walked, subtracting their lengths:
            // nodes "Hello" (5) and " world" (6) with offset 7 put the cursor at 2 in the second
            // node. An offset at a node's end stays in that node. An offset past all text leaves
            // the selection as it was.
            editor.lookupValue("""
(function restoreCursor() {
    var remaining = ${startOffset.toIntOrNull() ?: 0};
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var node;
    while ((node = walker.nextNode())) {
        if (remaining <= node.length) {
            var range = document.createRange();
            range.setStart(node, remaining);
            range.collapse(true);
            var sel = window.getSelection();
            sel.removeAllRanges();
            sel.addRange(range);
            return;
        }
        remaining -= node.length;
    }
})()
""")
        }
    }
}
