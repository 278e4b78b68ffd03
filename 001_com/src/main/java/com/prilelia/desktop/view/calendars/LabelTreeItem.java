/*
 * Tree item that holds only a string and adds no behaviour.
 */
package com.prilelia.desktop.view.calendars;

import javafx.scene.control.TreeItem;

public final class LabelTreeItem extends TreeItem<String> {

  public LabelTreeItem(String value) {
    super(value);
  }

}
