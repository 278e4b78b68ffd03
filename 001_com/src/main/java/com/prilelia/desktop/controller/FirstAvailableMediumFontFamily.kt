/*
 * Returns Helvetica Neue Medium if JavaFX lists it, else Arial, else the default font's family.
 */
package com.prilelia.desktop.controller

import javafx.scene.text.Font

object FirstAvailableMediumFontFamily : () -> String {
    override fun invoke(): String {
        return listOf(
            "Helvetica Neue Medium",

            "Arial",
        ).filter {
            Font.getFontNames().contains(it)
        }.firstOrNull() ?: Font.getDefault().family
    }
}
