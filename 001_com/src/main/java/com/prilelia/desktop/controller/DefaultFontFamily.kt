/*
 * Uses the first installed font from two preferred bold names, else the default font's family.
 */
package com.prilelia.desktop.controller

import javafx.scene.text.Font
import kotlin.jvm.functions.Function0

internal object DefaultFontFamily : Function0<String> {
    override fun invoke(): String = listOf("Helvetica Neue Bold", "Arial Bold").filter { Font.getFontNames().contains(it) }.firstOrNull() ?: Font.getDefault().family
}
