/*
 * Applies a colour picked for one calendar. It marks the calendar as custom-coloured, stores the
 * colour as 0 to 255 channels and saves the calendar through the layout's database.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ColorListener;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.paint.Color;

class ColorChangeListener implements ColorListener {

    private CalendarSettingsController controller;
    private Calendar calendar;
    private LayoutContext layout;

    ColorChangeListener(CalendarSettingsController controller, Calendar calendar, LayoutContext layout) {
        this.controller = controller;
        this.calendar = calendar;
        this.layout = layout;
    }

    @Override
    public void colorChanged(Color color) {
        // The first custom pick copies the current colour into the original fields, so the earlier
        // colour is kept. Later picks leave the original fields as they are.
        if (!this.calendar.isCustomColor()) {
            this.calendar.setOrigColorR(this.calendar.getColorR());
            this.calendar.setOrigColorG(this.calendar.getColorG());
            this.calendar.setOrigColorB(this.calendar.getColorB());
        }
        this.calendar.setCustomColor(true);
        // Channels are scaled from 0.0 to 1.0 and then truncated, for example 0.5 gives 127.
        this.calendar.setColorR((int) (255.0 * color.getRed()));
        this.calendar.setColorG((int) (255.0 * color.getGreen()));
        this.calendar.setColorB((int) (255.0 * color.getBlue()));
        this.layout.database.updateCalendar(this.calendar);
    }
}
