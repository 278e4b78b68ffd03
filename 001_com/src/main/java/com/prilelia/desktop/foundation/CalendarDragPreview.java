/*
 * Drag preview for a whole calendar: it keeps the calendar for drop targets along with a data
 * store reference, and reports its image's width and height as its size.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarDataManager;

import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;

final public class CalendarDragPreview extends DragPreview {
    private Image image;
    public Calendar calendar;
    private CalendarDataManager store;

    public CalendarDragPreview(Calendar calendar, Image image, CalendarDataManager store) {
        this.calendar = calendar;
        this.image = image;
        this.store = store;
    }

    @Override
    public final Dimension2D getPreviewSize() {
        return new Dimension2D(image.getWidth(), image.getHeight());
    }
}
