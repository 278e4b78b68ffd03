/*
 * Packs, unpacks and parses ARGB colour integers and logs messages through static helpers. The
 * second constructor lets a user choose a combo box item from a dialog of rendered nodes.
 */
package app.content

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.NodeSelectionListener
import java.util.logging.Logger
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.stage.Window
import org.apache.commons.lang.StringUtils

open class UiUtils<T> {
    companion object {
        @JvmStatic
        fun toOpaqueArgb(red: Int, green: Int, blue: Int): Int = -16777216 or (red shl 16) or (green shl 8) or blue
        @JvmStatic
        fun alpha(argb: Int): Int = argb ushr 24
        @JvmStatic
        fun red(argb: Int): Int = argb shr 16 and 0xFF
        @JvmStatic
        fun green(argb: Int): Int = argb shr 8 and 0xFF
        @JvmStatic
        fun toArgb(alpha: Int, red: Int, green: Int, blue: Int): Int = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
        @JvmStatic
        fun parseHexColor(value: String?): Int {
            val prefix = if (StringUtils.startsWith(value, "#")) value!!.substring(1) else value
            return Integer.parseInt(StringUtils.substring(prefix, 0, 6), 16)
        }
        @JvmStatic
        fun logMessage(message: String?) {
            println(message)
            Logger.getGlobal().info(message)
        }
        @JvmStatic
        fun printIfPresent(e: Throwable?) {
            e?.printStackTrace()
        }
        @JvmStatic
        fun argb(alpha: Int, red: Int, green: Int, blue: Int): Int = toArgb(alpha, red, green, blue)
        @JvmStatic
        fun parseColor(value: String): Int {
            val hex = value.removePrefix("#")
            val color = java.lang.Long.parseLong(hex, 16).toInt()
            return if (hex.length == 6) color or -16777216 else color
        }
    }

    constructor()

    /**
     * Renders each item, shows the chooser, then selects the index of whichever node the listener
     * receives.
     */
    constructor(comboBox: ComboBox<T>, transform: (T) -> Node, window: Window) {
        val items = comboBox.items.map { transform(it) }
        DialogUtils.showNodeChooser(items, NodeSelectionListener<Node> { node -> selectIndexOf(comboBox, items, node) }, window)
    }

    private fun selectIndexOf(comboBox: ComboBox<*>, items: List<Node>, node: Node) {
        comboBox.selectionModel.select(items.indexOf(node))
    }
}
