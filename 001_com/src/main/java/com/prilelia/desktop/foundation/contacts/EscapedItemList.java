/*
 * Keeps values that are stored inside text as [label:value] tags, with the label taken from
 * getLabel. Angle brackets are escaped to &lt; and &gt; when tags are written and unescaped before
 * parsing, so values survive the round trip.
 */
package com.prilelia.desktop.foundation.contacts;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.EventDisplayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class EscapedItemList<T> {
  public List<String> items = new ArrayList();

  /**
   * Replaces items outright rather than merging; null input reaches the extractor as null.
   */
  public final void parseItems(String s) {
    items = EventDisplayHelper.extractTrimmedTaggedValues(
            getLabel(),
            s == null ? null : StringUtils.replace(StringUtils.replace(s, "&lt;", "<"), "&gt;", ">"));
  }

  public final String lookupItem(String s) {
    return EventDisplayHelper.removeTaggedValues(getLabel(), s);
  }

  /**
   * Appends one tag per item. For example, the item a<b becomes [Linked Email:a&lt;b]. A null
   * start text counts as empty, but with no items the input, even null, is returned unchanged.
   */
  public final String tagWithItems(String s) {
    for (String s2 : items) {
      s = DialogUtils.appendText(StringUtils.defaultString(s), "[" + getLabel() + ":" + (s2 == null ? null : StringUtils.replace(StringUtils.replace(s2, "<", "&lt;"), ">", "&gt;")) + "]");
    }
    return s;
  }

  protected abstract String getLabel();

  /**
   * The list is cleared first, so repeated calls don't pile up; the set's iteration order sets the
   * item order.
   */
  public final void setItems(Set<String> set) {
    items.clear();
    items.addAll(set);
  }
}
