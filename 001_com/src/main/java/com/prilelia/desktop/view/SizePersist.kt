/*
 * Stores a width and height pair; getSize may return null.
 */
package com.prilelia.desktop.view

import javafx.geometry.Point2D

interface SizePersist {

    fun setSize(width: Double, height: Double)

    fun getSize(): Point2D?

}
