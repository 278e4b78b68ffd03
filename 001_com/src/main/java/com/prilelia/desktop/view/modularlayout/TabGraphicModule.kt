package com.prilelia.desktop.view.modularlayout

import javafx.beans.property.ObjectProperty
import javafx.scene.Node

/**
 * A module that shows a graphic (e.g. a badge) on its tab when it is stacked with others.
 */
interface TabGraphicModule {
    val tabGraphicProperty: ObjectProperty<Node?>
}
