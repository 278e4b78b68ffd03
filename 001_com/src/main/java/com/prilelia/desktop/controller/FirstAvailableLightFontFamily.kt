/*
 * Returns the first of these light, then plain, font names found in Font.getFontNames(), else the
 * default font's family.
 */
package com.prilelia.desktop.controller

import javafx.scene.text.Font

object FirstAvailableLightFontFamily : () -> String {
    override fun invoke(): String {
        return listOf(
            "Helvetica Neue Light",
            "Helvetica Neue Thin",
            "Arial Light",

            "Helvetica",
            "Arial",
        ).filter {
            Font.getFontNames().contains(it)
        }.firstOrNull() ?: Font.getDefault().family
    }
}
