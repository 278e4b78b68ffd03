/*
 * Time-of-day popup whose top grid row holds a "no time" label. Clicking the label clears the
 * combo box value and hides the popup through ClearValueHandler, while the rest of the grid is
 * built by the superclass.
 */
package com.prilelia.desktop.view.edit

import java.util.ResourceBundle
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority

class TimeOnlyPopup(comboBox: ComboBox<String>, private val resources: ResourceBundle) : TimeOfDayPopupSkin(comboBox)
{

    init
    {
        // Sets the superclass row offset to 1 when the popup is constructed.
        super.rowOffset = 1
    }

    override fun getPopupContent(): Node
    {
        val content = super.getPopupContent() as GridPane
        val nocolor = Label(resources.getString("notime"))
        nocolor.setMaxWidth(Double.MAX_VALUE)

        nocolor.alignment = Pos.CENTER
        nocolor.padding = Insets(4.0)
        nocolor.styleClass.add("time-cell")
        nocolor.onMouseClicked = ClearValueHandler(this)
        // The label takes row 0, spans 8 columns and grows horizontally to fill the row.
        content.add(nocolor, 0, 0)
        GridPane.setColumnSpan(nocolor, 8)
        GridPane.setHgrow(nocolor, Priority.ALWAYS)
        return content
    }

}
