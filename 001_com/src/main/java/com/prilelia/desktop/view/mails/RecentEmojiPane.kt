/*
 * Keeps a list of at most ten recent emojis and shows the newest first. The list is loaded from
 * and saved to the "emailrecemoji" string list property. A primary click on a node calls the
 * insertEmoji callback. The context menu clears the list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.uz.emojione.Emoji
import com.uz.emojione.EmojiOne
import java.util.ResourceBundle
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane

/**
 * Manages a pane that shows recently used emojis.
 */
class RecentEmojiPane(val pane: Pane, private val insertEmoji: (Emoji) -> Unit, resourceBundle: ResourceBundle) {
    private val maxRecent = 10
    private val recentEmojis = ArrayList<Emoji>()

    init {
        // Each stored code is turned back into an Emoji through getEmoji. These are the same
        // values that saveRecentEmojis writes.
        val codes = PropertyUtils.getStringListProperty("emailrecemoji", "")
        codes.forEach { code ->
            recentEmojis.add(EmojiOne.getInstance().getEmoji(code))
        }
        rebuildPane()
        pane.setOnContextMenuRequested(RecentEmojiContextMenuHandler(resourceBundle, this))
    }

    fun addRecentEmoji(emoji: Emoji) {
        // Re-adding an emoji that is already listed moves it to the end without dropping another.
        // Example: with 10 entries, a new emoji makes 11, and index 0, the oldest, is removed.
        recentEmojis.removeIf { it.a == emoji.a }
        recentEmojis.add(emoji)
        if (recentEmojis.size > maxRecent) {
            recentEmojis.removeAt(0)
        }
        rebuildPane()
        saveRecentEmojis()
    }

    private fun saveRecentEmojis() {
        val emojis = recentEmojis.map { it.a }
        PropertyUtils.setStringCollectionProperty("emailrecemoji", emojis.toList())
    }

    private fun rebuildPane() {
        pane.children.clear()
        // Reversed so the last-added emoji appears first. Each call rebuilds every node from the
        // list.
        recentEmojis.reversed().forEach { emoji ->
            val emojiNode = DialogUtils.createEmojiNode(emoji, 20.0)
            emojiNode.setOnMouseClicked { handleEmojiClick(emoji, it) }
            pane.children.add(emojiNode)
        }
    }

    private fun handleEmojiClick(emoji: Emoji, event: MouseEvent) {
        // Only primary clicks insert the emoji; the context menu handles the others.
        if (event.button != MouseButton.PRIMARY) return

        insertEmoji(emoji)
        event.consume()
    }

    fun resetPane() {
        // Saving before the rebuild writes an empty list to the property.
        recentEmojis.clear()
        saveRecentEmojis()
        rebuildPane()
    }
}
