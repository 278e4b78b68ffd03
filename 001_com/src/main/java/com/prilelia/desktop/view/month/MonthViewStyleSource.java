package com.prilelia.desktop.view.month;

import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.TextStyleOptions;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

/** The look of a day box (month view, week boxes): colours, fonts and what is shown. */
public interface MonthViewStyleSource {

    /** The colour of today's date label. */
    SimpleObjectProperty<Color> getBackgroundColor();

    /** The colour of the date label of the first day of a month. */
    SimpleObjectProperty<Color> getBorderColor();

    int getTextColor();

    int getHours();

    Font getFont2();

    boolean isAllDayBackground();

    boolean isTimedBackground();

    boolean isOutlined();

    boolean isWrapLines(boolean wrapLines);

    boolean isShowNothing();

    boolean useCalendarColorsForText(Boolean isAllDayOrRotate);

    boolean isShowNothingElse();

    DescriptionStyle getFormat();

    TextStyleOptions getIconProvider();

    Paint getPaint();

    boolean isDirty();
}
