/*
 * Produces one CSS declaration for a node's inline style, from either a fixed string or an
 * observable color passed through DialogUtils.colorToHex behind a "#". When the bound color
 * changes, it asks its owning StyleBuilder to rebuild the whole style string.
 */
package com.prilelia.desktop.foundation

import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.paint.Color

class ColorStyle(private val  styleClassName: String, private val bindPropertyColor: ObjectProperty<Color>?): StyleRule(), ChangeListener<Color> {
    init {
        bindPropertyColor?.addListener(this)
    }
    private var fixedValue:String? = null
    constructor(styleClassName: String, fixedValue:String): this(styleClassName, null as ObjectProperty<Color>?) {
        this.fixedValue = fixedValue
    }
    override fun detach() {
        bindPropertyColor?.removeListener(this)
        owner = null
    }

    /**
     * A bound property always wins, so fixedValue is used only when no property was given.
     */
    override fun toCss(): String = bindPropertyColor?.let {
        "$styleClassName:#${DialogUtils.colorToHex(it.get())}"
    }?:"$styleClassName:$fixedValue"

    override fun changed(
        observable: ObservableValue<out Color>?,
        oldValue: Color?,
        newValue: Color?
    ) {
        owner?.applyStyles()
    }

}
