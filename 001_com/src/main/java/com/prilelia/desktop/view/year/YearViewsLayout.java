package com.prilelia.desktop.view.year;

import com.prilelia.desktop.view.ReorderIndividualSizesLayout;

import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * Layout for year view sub views.
 *
 */
final class YearViewsLayout extends ReorderIndividualSizesLayout {

    /**
     * Parent element.
     */
    private YearViewsView view;

    /**
     * Constructor.
     * @param view        Parent panel.
     * @param size        Pane size.
     * @param orientation Orientation.
     * @param rowOffset   How many rows.
     * @param scroll      Scroll pane.
     */
    YearViewsLayout(YearViewsView view, int size, Orientation orientation, int rowOffset, ScrollPane scroll) {
        super(size, orientation, rowOffset, scroll);
        this.view = view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void shiftRight(Node sender) {
        // Each row is one quarter, so a shift moves the base date by 3 months. The base is updated
        // before the super call, so anything computed from it during the shift sees the new value.
        view.startDateProperty.setValue(
                view.calendarData.addMonths(3, view.startDateProperty.get()));
        super.shiftRight(sender);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void shiftLeft(Node sender) {
        view.startDateProperty.setValue(
                view.calendarData.addMonths(-3, view.startDateProperty.get()));
        super.shiftLeft(sender);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void itemHasBeenMovedToPosition(Node sender, int positionInBox) {
        YearViewSubView sub = (YearViewSubView) sender;

        // A sub view at position p starts 3·p months after the base date. For example, with a
        // January base, position 2 starts in July.
        sub.setStartDate(new SimpleObjectProperty<Date>(view.calendarData.addMonths(3 * positionInBox, view.startDateProperty.get())));
    }
}
