/*
 * Builds a new Image of the spam icon from a classpath resource on every call.
 */
package com.prilelia.desktop.controller

import javafx.scene.image.Image

object SpamIconLoader : () -> Image {
    override fun invoke(): Image {
        return Image(AppUtils.javaClass.getResourceAsStream("/com/prilelia/desktop/controller/icons/spam2.png"))
    }
}
