/*
 * Loads localised text from resource files one page at a time and serves lines by packed
 * reference. loadLanguageTable reads the optional language list, and loadLanguagePage uses it to
 * pick the file for the current language. readPage reads that file's header into lineOffsets,
 * which getString and pageCount depend on, then keeps only the requested page's lines. formatArgs
 * fills numbered placeholders, and wrapText breaks text into lines that fit a pixel width.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextBank {

   /**
    * Running line totals: entry p is the global index of page p's first line and the last entry is
    * the grand total; every readPage rebuilds it.
    */
   private static int[] lineOffsets;
   private static int language = -1;
   private static char[][] langNames;
   private static char[] langCodes;
   private static char[][][] pages;

   private TextBank() {
      super();
   }

   /**
    * With a language table loaded, the two-character code goes before the last '.', so
    * "/text_.utf8" with code "xy" becomes "/text_xy.utf8". Until setLanguage is called, language 0
    * is used. The pages array is sized on the first load, from the header just read.
    */
   public static void loadLanguagePage(int page, String file) {
      if (langCodes != null) {
         int lang = language == -1 ? 0 : language;
         file = new StringBuffer(file).insert(file.lastIndexOf(46), getLangPair(lang)).toString();
      }

      char[][]pageData = readPage(file, page);
      if (pages == null) {
         pages = new char[pageCount()][][];
      }

      pages[page] = pageData;
   }

   public static boolean isPageLoaded(int index) {
      return pages != null && pages[index] != null;
   }

   /**
    * File layout: one unsigned byte page count, then one short line count per page, then every
    * line as a UTF string; lines before the requested page are read and dropped. A missing or
    * short file throws IllegalArgumentException.
    */
   private static char[][] readPage(String file, int pageIndex) {
      char[][]data = (char[][])null;

      try {
         DataInputStream in = ResourceLoader.openResource(file);

         try {
            int pageCount = in.readUnsignedByte();
            lineOffsets = new int[pageCount + 1];
            int lastOffset = 0;

            for (int offsetIndex = 0; offsetIndex < pageCount; offsetIndex++) {
               lastOffset += in.readShort();
               lineOffsets[offsetIndex + 1] = lastOffset;
            }

            int startOffset = lineOffsets[pageIndex];
            int endOffset = lineOffsets[pageIndex + 1];
            data = new char[endOffset - startOffset][];
            int dataIndex = 0;

            String line;
            int lineIndex = 0;
            while (lineIndex < endOffset && (line = in.readUTF()) != null) {
               if (lineIndex >= startOffset) {
                  data[dataIndex++] = line.toCharArray();
               }

               lineIndex++;
            }
         } finally {
            in.close();
         }
      } catch (Exception ex) {
         throw new IllegalArgumentException("Unable to load text page " + pageIndex + " from " + file + ": " + ex);
      }

      return data;
   }

   public static void unloadPage(int index) {
      if (isPageLoaded(index)) {
         pages[index] = (char[][])null;
      }

   }

   public static int pageCount() {
      return lineOffsets == null ? 0 : lineOffsets.length - 1;
   }

   public static char[] getString(int ref) {
      char[]result = null;
      if (ref >= 0) {
         // high 16 bits select the page, low 16 bits the line
         int index = ref & '\uffff';
         int page = ref >>> 16;
         index -= lineOffsets[page];
         char[][]pageData = pages[page];
         if (index >= 0 && index < pageData.length) {
            result = pageData[index];
         }
      }

      return result;
   }

   public static int getLanguage() {
      return language;
   }

   public static void setLanguage(int lang) {
      language = lang;
   }

   public static void loadLanguageTable() {
      try {
         DataInputStream in = ResourceLoader.openResource("/langs.utf8");

         try {
            // The header short is twice the language count, one slot for each code character; each
            // language then has a name string and a code string. Failures are swallowed, so if
            // opening or the header read fails, languageCount stays 1 and file names stay
            // unchanged.
            short total = in.readShort();
            langNames = new char[total / 2][];
            langCodes = new char[total];

            for (int i = 0; i < langNames.length; i++) {
               langNames[i] = in.readUTF().toCharArray();
               String pair = in.readUTF();
               System.arraycopy(pair.toCharArray(), 0, langCodes, i * 2, 2);
            }
         } finally {
            in.close();
         }
      } catch (Exception ex) {
         ;
      }

   }

   public static char[] getLangName(int i) {
      return langNames[i];
   }

   public static char[] getLangPair(int i) {
      return langCodes != null ? new char[]{ langCodes[i * 2], langCodes[i * 2 + 1]} : null;
   }

   public static int languageCount() {
      return langNames == null ? 1 : langNames.length;
   }

   /**
    * Replaces $n (one digit) with args[n] and $$ with a single $; a $ before any other character
    * stays as written. Example: for "a$0b" with args {"X"}, the $ sets marker, the 0 flushes "a",
    * appends "X" and moves copyFrom past the digit, and the tail "b" is added at the end, giving
    * "aXb". If nothing is replaced, copyFrom stays 0 and the original array is returned.
    */
   public static char[] formatArgs(char[] message, char[][] args) {
      if (args != null && args.length > 0) {
         int length = message.length;
         boolean marker = false;
         StringBuffer buffer = new StringBuffer();
         int copyFrom = 0;
         int curLen = 0;

         for (int i = 0; i < length; i++) {
            char ch = message[i];
            if (ch == '$') {
               // "$$" collapses to a single '$'
               if (marker) {
                  curLen = i - copyFrom;
                  if (curLen != 0) {
                     buffer.append(message, copyFrom, curLen);
                  }

                  copyFrom = i + 1;
               }

               marker = !marker;
            } else if (marker && ch >= '0' && ch <= '9') {
               curLen = i - 1 - copyFrom;
               if (curLen != 0) {
                  buffer.append(message, copyFrom, curLen);
               }

               marker = false;

               buffer.append(args[ch - '0']);
               copyFrom = i + 1;
            } else {
               marker = false;
            }
         }

         if (copyFrom != 0) {
            curLen = length - copyFrom;
            if (curLen != 0) {
               buffer.append(message, copyFrom, curLen);
            }

            message = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), message, 0);
         }
      }

      return message;
   }

   /**
    * Builds lines greedily: characters collect in a buffer from the start of the line, and at each
    * space, newline or final character the whole buffer is measured. Newlines, U+0082, zero-width
    * spaces and soft hyphens are never copied into the output. Empty text gives one empty line.
    */
   public static char[][] wrapText(TextMeasurer fnt, char[] text, int maxWidth) {
      int length = text.length;
      Vector lines = new Vector();
      if (length == 0) {
         lines.addElement(text);
      } else {
         StringBuffer buffer = new StringBuffer();
         int lineStart = 0;
         int lastWrapBufLen = 0;
         int lastWrapPos = 0;

         for (int i = 0; i < length; i++) {
            boolean wrap = false;
            char ch = text[i];
            if (ch != '\n' && ch != '\u0082' && ch != 8203 && ch != 173) {
               buffer.append(ch);
            }

            if (ch == ' ' || i == length - 1 || ch == '\n') {
               int wordLen = buffer.length();
               if (ch == ' ') {
                  wordLen--;
               }

               char[] word = new char[wordLen];
               if (wordLen != 0) {
                  buffer.getChars(0, wordLen, word, 0);
               }

               // When the line is too wide it breaks at the last space seen on this line, or else
               // at a soft break marker that fits, or else with a hard cut.
               if (fnt.getTextWidth(word, 0, wordLen) > maxWidth) {
                  if (lastWrapPos != 0) {
                     buffer.setLength(lastWrapBufLen);
                     // Drops the overflowing word; the loop increment then moves past that space,
                     // so the next line starts after it.
                     i = lastWrapPos;
                  } else {
                     boolean cut = false;
                     int softLen = 0;

                     // look back for a soft break point that fits
                     for (int jw = i; jw >= lineStart; jw--) {
                        char c = text[jw];
                        if (c == '\u0082' || c == 8203 || c == 173) {
                           cut = c == 173;
                           int wl = maxWidth;
                           if (cut) {
                              char[]dash = new char[]{ '-'};
                              wl -= fnt.getTextWidth(dash, 0, dash.length);
                           }

                           if (fnt.getTextWidth(word, 0, buffer.length() - softLen) <= wl) {
                              buffer.setLength(buffer.length() - softLen);
                              i = jw;
                              wrap = true;
                              if (cut) {
                                 buffer.append('-');
                              }
                              break;
                           }
                        } else {
                           softLen++;
                        }
                     }

                     if (!wrap) {
                        int w = 2;

                        // Hard cut at the first prefix that overflows: if w characters are too
                        // wide it keeps w - 1 (at least one) and sets i back so the next line
                        // starts at the cut. Shrinking the buffer ends this loop.
                        while (w <= buffer.length()) {
                           if (fnt.getTextWidth(word, 0, w) > maxWidth) {
                              buffer.setLength(w - 1);
                              i = lineStart + (w - 1) - 1;
                           }

                           w++;
                        }
                     }
                  }

                  wrap = true;
               } else if (i == length - 1 || ch == '\n') {
                  wrap = true;
               } else {
                  // The line still fits, so this space becomes the fallback break; the kept length
                  // leaves the space out.
                  lastWrapPos = i;
                  lastWrapBufLen = buffer.length() - 1;
               }
            }

            if (wrap) {
               int wordLen = buffer.length();
               char[] word = new char[wordLen];
               if (wordLen != 0) {
                  buffer.getChars(0, wordLen, word, 0);
               }

               buffer = new StringBuffer();
               lines.addElement(word);
               lastWrapPos = 0;
               lastWrapBufLen = 0;
               lineStart = i + 1;
            }
         }
      }

      int count = lines.size();
      char[][] res = new char[count][];

      for (int i = 0; i < count; i++) {
         res[i] = (char[])lines.elementAt(i);
      }

      return res;
   }
}
