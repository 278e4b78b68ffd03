/*
 * Splits text into logical iCalendar content lines: each physical line loses its line ending and
 * escapes, and lines starting with a space or tab are joined onto the line before. One line is
 * always read ahead into peekedLine, so folding can be detected and hasNextLine can answer without
 * reading.
 */
package com.prilelia.desktop.persistency;

public final class ContentLineReader {

	   private String remaining;
	   private String peekedLine;

      public ContentLineReader(String text) {
         this.remaining = text;
         this.peekedLine = this.readRawLine();
      }
      

      // Reads the next physical line (without line break) and unescapes it.
      private String readRawLine() {
         if (remaining == null) {
            return null;
         } else {
            int lineEnd;
            String line;
            if ((lineEnd = remaining.indexOf("\n")) < 0) {
               lineEnd = remaining.length();
               line = remaining.substring(0, lineEnd);
               remaining = null;
            } else {
               // Strips a trailing carriage return (code 13), so CRLF text yields the same lines
               // as LF text.
               if ((line = remaining.substring(0, lineEnd)).length() > 0 && line.charAt(line.length() - 1) == 13) {
                  line = line.substring(0, line.length() - 1);
               }

               // unescape the following: \, => , and \; => ; and \N => \n and \n => \n
               line = line.replaceAll("\\\\,", ",").replaceAll("\\\\;", ";").replaceAll("\\\\N", "\n").replaceAll("\\\\n", "\n");

               // An empty remainder becomes null, so text ending in a line break produces no extra
               // empty line.
               remaining = remaining.substring(lineEnd + 1);
               if (remaining.length() == 0) {
                  remaining = null;
               }
            }

            return line;
         }
      }

      public final String nextLine() {
         String line = peekedLine;
         peekedLine = this.readRawLine();

         // ICal folding is removed from the new line
         while (peekedLine != null && (peekedLine.startsWith(" ") || peekedLine.startsWith("\t")) ) {
        	 // Only the first folding character is dropped: 'SUMMARY:Hel' followed by ' lo'
        	 // becomes 'SUMMARY:Hello'.
        	 line = line + peekedLine.substring(1);
             peekedLine = this.readRawLine();
          }

         return line;
      }

      public final boolean hasNextLine() {
         return peekedLine != null;
      }
   }
