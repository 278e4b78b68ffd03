/*
 * Creates one single-day agenda sub-view from the data manager, the actions manager, a pane and
 * the resource bundle for its text.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.ResourceBundle;

import javafx.scene.layout.Pane;

public interface AgendaViewSubViewFactory {
   AgendaViewsSubViewSingleDay createAgendaViewSubView(CalendarDataManager dataManager, CalendarActionsManager actionsManager, Pane pane, ResourceBundle bundle);
}
