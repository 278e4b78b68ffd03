/*
 * Rebuilds the tree below its stored item whenever the observed account list changes in any way;
 * the change details are ignored and the view repopulates everything.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.model.db.Account;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

final class AccountListListener implements ListChangeListener<Account> {
  
  private TreeItem item;
  
  private TreeCalendarView view;
  
  AccountListListener(TreeCalendarView view, TreeItem item) {
    this.view = view;
    this.item = item;
  }

  @Override
  public final void onChanged(Change<? extends Account> c) {
    view.populateTree(this.item);
  }

}
