/*
 * Redraw callback for the compact agenda; unlike the full agenda listener it only reloads data and
 * keeps the existing layout.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.Redrawable;

final class CompactAgendaRedrawListener implements Redrawable {

    private AgendaViewCompact view;

    CompactAgendaRedrawListener(AgendaViewCompact view) {
        this.view = view;
    }

    @Override
    public void redraw() {
        view.reloadData();
    }

}
