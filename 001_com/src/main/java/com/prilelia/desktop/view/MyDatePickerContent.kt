/*
 * Lays out a vertical date-picker shell: a top row of month and year buttons and labels split by
 * an empty Pane, above an empty GridPane. No handlers or label text are set.
 */
package com.prilelia.desktop.view

import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

class MyDatePickerContent : VBox() {

    private val previousMonthButton = Button("<")
    private val monthLabel = Label()
    private val nextMonthButton = Button(">")

    private val previousYearButton = Button(">")
    private val yearLabel = Label()
    private val nextYearButton = Button(">")

    init {
        children.add(HBox(previousMonthButton, monthLabel, nextMonthButton, Pane(), previousYearButton, yearLabel, nextYearButton)) // toprow

        children.add(GridPane()) // datepane

    }


}
