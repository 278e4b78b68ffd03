/*
 * Hosts a MonthViewSubView as its first child and gives that sub view a plain Pane on which it
 * places its event banners. All calendar calls are passed straight to the sub view. The sub view
 * then adds the banner nodes here and positions them.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.CalendarDateView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Pane;

import org.jetbrains.annotations.NotNull;

public class MonthViewSubViewWithOverlay extends Pane implements DateViewable, CalendarDateView {

    protected MonthViewSubView subView;

    /**
     * The sub view must be the first child, because layoutChildren only positions child 0.
     */
    public MonthViewSubViewWithOverlay(LayoutContext context, Pane parent) {
        subView = createSubView(context, parent);
        getChildren().add(subView);
    }

    /**
     * Subclasses can override this to supply a different sub view. It is called once from the
     * constructor.
     */
    @NotNull
    protected MonthViewSubView createSubView(LayoutContext context, Pane parent) {
        return new MonthViewSubView(context, parent);
    }

    @Override
    protected void layoutChildren() {
        // Only the sub view is stretched to fill this pane. Banner nodes keep the positions that
        // the sub view gives them.
        Pane.layoutInArea(getChildren().get(0), 0, 0, this.getWidth(), getHeight(), 0, null, true, true, HPos.LEFT, VPos.TOP, true);
    }

    @Override
    public void setCalendarData(CalendarDataManager data) {
        subView.setCalendarData(data);
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        subView.setStartDate(startDate);
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        subView.setCalendarActionsManager(actionsManager);
    }

    @Override
    public void reloadData(TaskFilter... filters) {
        subView.reloadData(filters);
    }

    @Override
    public boolean showsDate(Date date) {
        return subView.showsDate(date);
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDayProperty) {
        subView.setSelectedDayProperty(selectedDayProperty);
    }

    @Override
    public Date getStartDate() {
        return subView.getStartDate();
    }

    public void setDisplayedMonth(SimpleIntegerProperty displayedMonth) {
        subView.setDisplayedMonth(displayedMonth);
    }

}
