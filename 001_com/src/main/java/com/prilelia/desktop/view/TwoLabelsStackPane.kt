package com.prilelia.desktop.view

import javafx.scene.control.Label
import javafx.scene.layout.StackPane

/**
 * A UI component that shows two [Label] objects stacked on top of each other.
 */
class TwoLabelsStackPane(val label1: Label = Label(), val label2: Label = Label()):
		StackPane(label1, label2)
