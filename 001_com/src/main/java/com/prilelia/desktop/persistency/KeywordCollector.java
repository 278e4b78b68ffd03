/*
 * Callback invoked per keyword match that appends the captured item to a list held in slot 0 of a
 * caller-supplied array. The list is created on the first call, so the caller sees null when no
 * call happened; each call adds the item again, so three calls yield three entries.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.db.Keyword;
import com.prilelia.desktop.model.db.KeywordAction;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class KeywordCollector implements Function2<Keyword, KeywordAction, Unit> {

	   private ArrayList[] collected;
	   private CalendarItem item;
	   private CalendarDataManager manager;

   KeywordCollector(CalendarDataManager manager, ArrayList[] collected, CalendarItem item) {
      this.manager = manager;
      this.collected = collected;
      this.item = item;
   }

   public final Unit invoke(Keyword keyword, KeywordAction action) {
      if(this.collected[0] == null) {
         this.collected[0] = new ArrayList();
      }

      this.collected[0].add(this.item);
      return Unit.INSTANCE;
   }
}
