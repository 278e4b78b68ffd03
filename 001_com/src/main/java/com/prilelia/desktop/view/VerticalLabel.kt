package com.prilelia.desktop.view

import javafx.geometry.VerticalDirection
import javafx.scene.control.Label

/**
 * A label whose text runs vertically: downwards (turned clockwise) or upwards.
 * Its layout size is the turned size of the text, so that layouts place it like any other node.
 */
class VerticalLabel(direction: VerticalDirection) : Label() {

    init {
        rotate = if (direction == VerticalDirection.DOWN) 90.0 else -90.0
    }

    override fun computeMinWidth(height: Double): Double = super.computeMinHeight(height)

    override fun computeMinHeight(width: Double): Double = super.computeMinWidth(width)

    override fun computePrefWidth(height: Double): Double = super.computePrefHeight(height)

    override fun computePrefHeight(width: Double): Double = super.computePrefWidth(width)

    override fun computeMaxWidth(height: Double): Double = super.computeMaxHeight(height)

    override fun computeMaxHeight(width: Double): Double = super.computeMaxWidth(width)

    /** Lays the text out in the turned box; the rotation about the centre puts it back into width x height. */
    override fun resize(width: Double, height: Double) {
        super.resize(height, width)
        translateX = (width - height) / 2
        translateY = (height - width) / 2
    }
}
