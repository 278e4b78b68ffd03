/*
 * Single-method callback that receives the MouseEvent of a left click.
 */
package com.prilelia.desktop.foundation

import javafx.scene.input.MouseEvent

fun interface LeftClickListener {

    fun leftClick(event: MouseEvent)

}
