/*
 * Reads iCalendar text with one line of look-ahead in currentLine, so folded continuation lines
 * can be joined into one logical line. The unfold flag only controls replacing backslash escapes
 * in each physical line; joining always happens.
 */
package com.prilelia.desktop.persistency.icsimport;

import java.io.BufferedReader;

import org.apache.commons.lang.StringUtils;

public final class LineReader {
   private BufferedReader reader;
   private boolean unfold;
   public String currentLine;

   public LineReader(BufferedReader reader, boolean unfold) {
      this.reader = reader;
      this.unfold = unfold;
      this.currentLine = this.readNextLine();
   }

   private String readNextLine() {
      try {
         if (this.reader == null) {
            return null;
         } else {
            String line;
            // In a single pass, \\ becomes one backslash, \, and \; lose their backslash, and \N
            // and \n become newlines; for example a\,b reads as a,b.
            return (line = this.reader.readLine()) == null ? null : (this.unfold ? StringUtils.replaceEach(line, new String[]{"\\\\", "\\,", "\\;", "\\N", "\\n"}, new String[]{"\\", ",", ";", "\n", "\n"}) : line);
         }
      } catch (Throwable thrown) {
         // The unchecked cast in rethrow lets the original exception, such as an IOException from
         // readLine, propagate unchanged. Its RuntimeException return type only lets this line use
         // throw.
         throw rethrow(thrown);
      }
   }

   public final String nextLogicalLine() {
      String s = this.currentLine;
      this.currentLine = this.readNextLine();

      // continuation lines start with a space or a tab
      while(this.currentLine != null && (this.currentLine.startsWith(" ") || this.currentLine.startsWith("\t"))) {
         s += this.currentLine.substring(1);
         this.currentLine = this.readNextLine();
      }

      return s;
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
