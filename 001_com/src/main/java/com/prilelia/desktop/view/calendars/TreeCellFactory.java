/*
 * Gives the tree view a new CalendarTreeCell for each requested cell. Every cell shares the owning
 * view and the item whose subtree is rebuilt after drops.
 */
package com.prilelia.desktop.view.calendars;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

final class TreeCellFactory implements Callback<TreeView<String>,TreeCell<String>> {
  
  final TreeItem item;
  
  final TreeCalendarView view;
  
  TreeCellFactory(TreeCalendarView listView, TreeItem item) {
    this.view = listView;
    this.item = item;
    
  }

  @Override
  public final TreeCell<String> call(TreeView<String> param) {
    return new CalendarTreeCell(this);
  }
  
}
