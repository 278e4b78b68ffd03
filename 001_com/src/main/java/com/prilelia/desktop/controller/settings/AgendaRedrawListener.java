/*
 * Whenever redraw is called, rewrites the four agenda text color properties, picking one color for
 * all of them from the stored agendastyle value.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

final class AgendaRedrawListener implements Redrawable {

    private SettingsListViewAgendaView view;

    AgendaRedrawListener(SettingsListViewAgendaView view) {

        this.view = view;

    }

    @Override
    public void redraw() {
        // Colors are ARGB ints: -1 is white, -16777216 is black
        switch (PropertyUtils.getIntegerProperty("agendastyle", 3)) {
            case 3:
                PropertyUtils.setIntegerProperty("agendacolortitle", -1);
                PropertyUtils.setIntegerProperty("agendacolortime", -1);
                PropertyUtils.setIntegerProperty("agendacolorlocation", -1);
                PropertyUtils.setIntegerProperty("agendacolordescription", -1);
                break;
            case 4:
                PropertyUtils.setIntegerProperty("agendacolortitle", -16777216);
                PropertyUtils.setIntegerProperty("agendacolortime", -16777216);
                PropertyUtils.setIntegerProperty("agendacolorlocation", -16777216);
                PropertyUtils.setIntegerProperty("agendacolordescription", -16777216);
        }
    }
}
