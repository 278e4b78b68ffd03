/*
 * Turns one iCalendar date or date-time string into a Date plus an all-day flag; parse returns
 * this for chaining.
 */
package com.prilelia.desktop.persistency;

import java.text.ParseException;
import java.util.Date;

final class ParsedDate {
   
   private String text;
   
   Date date;
   
   boolean allDay;
   
   private IcalRecurrenceParser parser;

   public ParsedDate(IcalRecurrenceParser parser, String text) {
      this.parser = parser;
      this.text = text;
   }

   public final ParsedDate parse() throws ParseException {
	   this.allDay = false;
       // A T past position 0 marks a date-time, and a Z past position 0 selects the UTC format;
       // text without T is parsed as an all-day date.
       if (text.indexOf("T") > 0) {
         if (text.indexOf("Z") > 0) {
           this.date = IcalRecurrenceParser.utcDateTimeFormat.parse(text);
         } else {
           this.date = IcalRecurrenceParser.dateTimeFormat.parse(text);
         }
       } else {
         this.date = IcalRecurrenceParser.dateFormat.parse(text);
         this.allDay = true;
       }

      return this;
   }
}
