package com.prilelia.desktop.view.day

import javafx.geometry.Pos
import javafx.scene.layout.HBox

/** Kotlin-DSL block that centres the contents of an HBox. */
internal object CenteredHBoxBuilder : (HBox) -> Unit {
    /**
     * Only the alignment changes; spacing and padding keep the HBox defaults.
     */
    override fun invoke(box: HBox) {
        box.alignment = Pos.CENTER
    }
}
