/*
 * Repopulates the tree below its stored item on any change to an observed calendar list. Because
 * the change details are ignored, every addition, removal or reorder triggers a full rebuild
 * through the view.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.model.db.Calendar;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

final class CalendarListListener implements ListChangeListener<Calendar> {
  
  private TreeItem item;
  
  private TreeCalendarView view;
  
  CalendarListListener(TreeCalendarView view, TreeItem item) {
    this.view = view;
    this.item = item;
  }

  @Override
  public final void onChanged(Change<? extends Calendar> c) {
    view.populateTree(this.item);
  }
  
}
