/*
 * Scales a weather ImageView to fit a 32 by 32 pixel box.
 */
package com.prilelia.desktop.view.day

import javafx.scene.image.ImageView

/** Kotlin-DSL block for weather ImageViews. */
internal object WeatherIconBuilder : (ImageView) -> Unit {
    override fun invoke(view: ImageView) {
        view.fitHeight = 32.0
        view.fitWidth = 32.0
    }
}
