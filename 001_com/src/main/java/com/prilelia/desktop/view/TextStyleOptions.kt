/*
 * Holds a location flag plus an optional font and colour, which stay null with the one-argument
 * constructor and are read-only outside.
 */
package com.prilelia.desktop.view

import javafx.scene.text.Font

class TextStyleOptions {
	var font: Font? = null
		private set
	var color: Int? = null
		private set
	val isShowLocation: Boolean

	constructor(showLocation: Boolean) {
		isShowLocation = showLocation
	}

	constructor(showLocation: Boolean, font: Font?, color: Int?) : this(showLocation) {
		this.font = font
		this.color = color
	}
}
