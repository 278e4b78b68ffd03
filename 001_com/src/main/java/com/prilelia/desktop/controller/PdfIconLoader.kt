/*
 * Loads the filePDF.png icon from the classpath, creating a new Image on every call.
 */
package com.prilelia.desktop.controller

import javafx.scene.image.Image
import kotlin.jvm.functions.Function0

internal object PdfIconLoader : Function0<Image> {
    override fun invoke(): Image = Image(AppUtils::class.java.getResourceAsStream("/com/prilelia/desktop/controller/icons/filePDF.png"))
}
