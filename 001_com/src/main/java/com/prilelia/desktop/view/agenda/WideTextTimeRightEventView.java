/*
 * A WideTextEventView variant, used for agenda style 1, that fixes the time column on, location on
 * and description off. It also pins the padding so subclasses cannot change it.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class WideTextTimeRightEventView extends WideTextEventView {

    public WideTextTimeRightEventView(SimpleEvent event, CalendarDataManager calendarDataM, CalendarActionsManager f, boolean showAllDayBar, boolean showTimedBar, Date beginDate, Date endDate, boolean showPassedRemainingTime, Font font, ResourceBundle bundle, boolean showEndTime, boolean showStatusIcons, LayoutContext layoutContext) {
        // The three fixed booleans before layoutContext are showTimeAndIcon true, locationEnabled
        // true and commentEnabled false.
        super(event, calendarDataM, f, showAllDayBar, showTimedBar, beginDate, endDate, showPassedRemainingTime, font, bundle, showEndTime, showStatusIcons, true, true, false, layoutContext);
    }

    /**
     * Returns false like the base, so all-day events still omit the time column.
     */
    @Override
    protected boolean isAlwaysDisplayDateOrTime() {
        return false;
    }

    /**
     * The insets match the base setupPadding, and declaring the method final keeps them fixed for
     * any subclass.
     */
    @Override
    public final void setupPadding() {
        if (highlighted) {
            contentBox.setPadding(new Insets(2, 4, 2, 4));
            if (rounded) {
                setPadding(new Insets(2, 2, 0, 2));
            } else {
                setPadding(new Insets(0, 0, 0, 0));
            }
        } else {
            contentBox.setPadding(new Insets(0, 6, 3, 6));
        }
        VBox.setMargin(contentBox, new Insets(0, 0, 4, 0));
    }

}
