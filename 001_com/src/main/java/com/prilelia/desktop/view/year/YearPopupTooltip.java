package com.prilelia.desktop.view.year;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay;
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDayHeader;

import java.util.Date;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * Year popup tooltip (its content is created on demand for each day).
 *
 */
final class YearPopupTooltip extends Tooltip {

    /**
     * Whether the popup has been built.
     */
    private boolean popupBuilt;
    /**
     * Date for this tooltip.
     */
    private Date date;
    /**
     * Parent of this tooltip.
     */
    private YearViewsSubViewSingleMonth month;

    /**
     * Constructor.
     * @param yearViewsSubViewSingleMonth Parent region.
     * @param date1 Date represented by this tooltip.
     */
    YearPopupTooltip(YearViewsSubViewSingleMonth yearViewsSubViewSingleMonth, Date date1) {
        super();

        this.month = yearViewsSubViewSingleMonth;
        this.date = date1;
    }

    /**
     * Make sure the graphic is initialized.
     */
    @Override
    public final void show(Window ownerWindow) {
        // Every show overload builds the graphic first, so the day view is created only when a
        // tooltip is actually shown.
        ensureGraphic();
        super.show(ownerWindow);
    }

    /**
     * Make sure the graphic is initialized.
     */
    @Override
    public final void show(Node ownerNode, double anchorX, double anchorY) {
        ensureGraphic();
        super.show(ownerNode, anchorX, anchorY);
    }

    /**
     * Make sure the graphic is initialized.
     */
    @Override
    public final void show(Window ownerWindow, double anchorX, double anchorY) {
        ensureGraphic();
        super.show(ownerWindow, anchorX, anchorY);
    }

    /**
     * Create the graphics for the view.
     */
    private void ensureGraphic() {
        // The day view is built once and reused on later shows. Only the background styling below
        // is reapplied each time, so a change to "yearviewcolorbgpopup" takes effect on the next
        // show.
        if (!popupBuilt) {
            AgendaViewsSubViewSingleDay subView = MonthViewsSubViewSingleDayHeader.createAgendaViewsSubViewSingleDayForPopUp(month.modularConfig, date, null);
            subView.setMinWidth(300);

            setGraphic(new StackPane(subView));

            popupBuilt = true;
        }

        boolean recolorBackground = PropertyUtils.hasProperty("yearviewcolorbgpopup");
        // Relies on the graphic being the StackPane built above, with the day view as its first
        // child.
        DialogUtils.toggleStyleClass(recolorBackground, "yearpopup-bg", ((StackPane)getGraphic()).getChildren().get(0));
        if (recolorBackground) {
            DialogUtils.setNodeColor(getGraphic(), DialogUtils.toColor(PropertyUtils.getColorProperty("yearviewcolorbgpopup", 0xff000000)));
        } else {
            // Clears a colour set by an earlier show once the property has been removed.
            getGraphic().setStyle("");
        }
    }
}
