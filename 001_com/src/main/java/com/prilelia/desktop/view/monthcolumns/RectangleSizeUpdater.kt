/*
 * Change listener that resizes a rectangle to each new Bounds value, copying width and height and
 * ignoring the observable and old value.
 */
package com.prilelia.desktop.view.monthcolumns

import javafx.beans.value.ObservableValue
import javafx.geometry.Bounds
import javafx.scene.shape.Rectangle

internal class RectangleSizeUpdater(private val rectangle: Rectangle) : (ObservableValue<*>?, Any?, Bounds) -> Unit {
    override fun invoke(p1: ObservableValue<*>?, p2: Any?, bounds: Bounds) {
        rectangle.width = bounds.width
        rectangle.height = bounds.height
    }
}
