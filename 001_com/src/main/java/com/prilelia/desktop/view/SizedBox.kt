/*
 * An empty pane whose width and height start at the given values.
 */
package com.prilelia.desktop.view

import javafx.scene.layout.Pane

class SizedBox(width: Double = 0.0, height: Double = 0.0) : Pane() {

	init {
		width.let { setWidth(it) }
		height.let { setHeight(it) }
	}

}
