/*
 * Tagged list of email values under the label "Linked Email", which can turn its items into
 * EmailRow views.
 */
package com.prilelia.desktop.foundation.contacts;

import com.prilelia.desktop.view.EmailRow;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.List;

public final class EmailItemList extends EscapedItemList<EmailRow> {

  /**
   * Builds one EmailRow per item, in list order; an empty list gives an empty result.
   */
  public final List<EmailRow> toEmailRows(LayoutContext layoutContext) {
    List<EmailRow> l = new ArrayList<>();
    for (String s : items) {
      l.add(new EmailRow(s, layoutContext));
    }
    return l;
  }

  @Override
  protected final String getLabel() {
    return "Linked Email";
  }
}
