/*
 * Builds a new Image of the outbox icon from a classpath resource on every call.
 */
package com.prilelia.desktop.controller

import javafx.scene.image.Image

object OutboxIconLoader2: () -> Image {
    override fun invoke(): Image {
        return Image(AppUtils.javaClass.getResourceAsStream("/com/prilelia/desktop/controller/icons/outbox2.png"))
    }
}
