/*
 * Holds an observable, ArrayList-backed list of dates, exposed to Java as a plain field.
 */
package com.prilelia.desktop.view

import com.sun.javafx.collections.ObservableListWrapper
import java.util.ArrayList
import java.util.Date
import javafx.collections.ObservableList

class DateListHolder {

    @JvmField
    val dates: ObservableList<Date> = ObservableListWrapper(ArrayList<Date>())

}
