package com.prilelia.desktop.view

import java.util.Date
import javafx.collections.FXCollections
import javafx.collections.ObservableList

/**
 * The days shown by the current calendar view.
 */
class VisibleDays {
    val dates: ObservableList<Date> = FXCollections.observableArrayList()
}
