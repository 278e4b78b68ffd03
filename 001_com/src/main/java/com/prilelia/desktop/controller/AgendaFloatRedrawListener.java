/*
 * Keeps the floating agenda window in step with its settings on each redraw. An open window either
 * gets a new background transparency, or is hidden and dropped when the setting is off. With no
 * window open, it asks the controller to show one.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.SingleAgendaFloatingView;

import javafx.scene.paint.Color;

class AgendaFloatRedrawListener implements Redrawable {

    private Controller controller;

    AgendaFloatRedrawListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void redraw() {
        if (SingleAgendaFloatingView.floatAgendaStage != null) {
            if (PropertyUtils.getBooleanPropertyOrDefault("agendafloatwindow", false)) {
                // Alpha is (10 - transparency) / 10, so the fallback of 5 gives 0.5 and a setting
                // of 3 gives 0.7.
                SingleAgendaFloatingView.floatAgendaStage.getScene().setFill(new Color(1.0, 1.0, 1.0,
                        ((float) (10 - PropertyUtils.getIntegerProperty("agendafloatwindowtransp", 5))) / 10.0));
            } else {
                SingleAgendaFloatingView.floatAgendaStage.hide();
                SingleAgendaFloatingView.floatAgendaStage = null;
            }
        } else {
            controller.showFloatingAgenda();
        }
    }
}
