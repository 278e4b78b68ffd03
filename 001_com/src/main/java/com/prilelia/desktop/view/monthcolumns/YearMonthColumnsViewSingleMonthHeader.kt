/*
 * Shows the month above a column as a centered label formatted with pattern "MMM yy", such as "Mar
 * 24", styled by the monthcols-month-header class.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.StackPane

class YearMonthColumnsViewSingleMonthHeader(date : Date, programSettings : LayoutContext) : StackPane(){
	
	init {
		val dateLabel = Label(programSettings.database.createDateFormat("MMM yy", ConvertTranslations()).format(date))
		dateLabel.getStyleClass().add("monthcols-month-header")
		children.add(dateLabel)
		StackPane.setAlignment(dateLabel, Pos.CENTER)
	}
}
