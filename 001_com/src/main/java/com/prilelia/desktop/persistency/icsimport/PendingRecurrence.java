/*
 * Holds one queued RECURRENCE-ID event's properties, and the EventSaver current when it was
 * queued, until ICSEventParser.onParsed creates the exception.
 */
package com.prilelia.desktop.persistency.icsimport;

import com.prilelia.common.exchange.MultiValueMap;
import com.prilelia.desktop.persistency.LineContent;

final class PendingRecurrence {
   public MultiValueMap<String, LineContent> properties;
   private ICSEventParser owner;
   public EventSaver saver;

   public PendingRecurrence(ICSEventParser owner, MultiValueMap properties, EventSaver saver) {
      this.owner = owner;
      this.properties = properties;
      this.saver = saver;
   }
}
