/*
 * Blank placeholder that fills a month column's row for day numbers the month lacks.
 */
package com.prilelia.desktop.view.monthcolumns

import javafx.scene.layout.Region

class YearMonthColumnsViewSingleDayEmpty : Region(){

}
