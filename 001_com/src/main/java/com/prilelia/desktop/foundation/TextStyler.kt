/*
 * Callback that applies styling to a given JavaFX Text node.
 */
package com.prilelia.desktop.foundation

import javafx.scene.text.Text

fun interface TextStyler {

    fun apply(text: Text)

}
