/*
 * Keeps the floating month window in step with its settings on each redraw. An open window either
 * gets a new background transparency, or is hidden and dropped when the setting is off. With no
 * window open, it asks the controller to show one.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.SingleMonthFloatingView;

import javafx.scene.paint.Color;

class MonthFloatRedrawListener implements Redrawable {

    private Controller controller;

    MonthFloatRedrawListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void redraw() {
        if (SingleMonthFloatingView.floatMonthStage != null) {
            if (PropertyUtils.getBooleanPropertyOrDefault("monthfloatwindow", false)) {
                // Alpha is (10 - transparency) / 10, for example a setting of 2 gives 0.8.
                SingleMonthFloatingView.floatMonthStage.getScene().setFill(new Color(1.0, 1.0, 1.0,
                        ((float) (10 - PropertyUtils.getIntegerProperty("monthfloatwindowtransp", 5))) / 10.0));
            } else {
                SingleMonthFloatingView.floatMonthStage.hide();
                SingleMonthFloatingView.floatMonthStage = null;
            }
        } else {
            controller.showFloatingMonth();
        }
    }
}
