/*
 * Redraw callback for the full agenda view: it rebuilds the layout from the view's current start
 * date and layout context, then reloads the data.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.Redrawable;

final class AgendaViewRedrawListener implements Redrawable {

    private AgendaView view;

    AgendaViewRedrawListener(AgendaView view) {
        this.view = view;
    }

    @Override
    public void redraw() {
        view.buildLayout(view.startDate, view.layoutContext, view.layoutContext.bundle);
        view.reloadData();
    }

}
