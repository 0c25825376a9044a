/*
 * Static helpers for the game: text wrapping, loading PNG or byte-inverted .bin images, and
 * one-record save slots in the record store. It also does clipped region drawing, outlined text,
 * random numbers, length-prefixed strings and a rectangle overlap test. One shared Random feeds
 * the random helpers.
 */
package com.evvonix.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
   private static Random random = new Random();

   /**
    * Builds lines one character at a time until the next one would exceed maxWidth. A '|' forces a
    * break and is dropped, so "ab|cd" yields "ab" and "cd". An empty string yields one empty line.
    */
   public static String[] wrapText(Font font, String str, int maxWidth) {
      Vector result = new Vector();
      StringBuffer buffer = new StringBuffer();

      int i;
      for(i = 0; i < str.length(); ++i) {
         if (font.stringWidth(buffer.toString() + str.charAt(i)) <= maxWidth && str.charAt(i) != '|') {
            buffer.append(str.charAt(i));
         } else {
            result.addElement(buffer.toString());
            buffer.delete(0, buffer.toString().length());
            if (str.charAt(i) != '|') {
               buffer.append(str.charAt(i));
            }
         }
      }

      result.addElement(buffer.toString());
      String[] arr = new String[result.size()];
      result.copyInto(arr);
      return arr;
   }

   public static Image loadPng(String path) {
      try {
         if (path.indexOf(".png") == -1) {
            path = path + ".png";
         }

         return Image.createImage(path);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Always appends .bin and rebuilds the image from the inverted bytes; a missing resource or
    * undecodable data returns null.
    */
   public static Image loadBinImage(String path) {
      DataInputStream dis = null;
      DataOutputStream dos = null;

      try {
         path = path + ".bin";
         dis = new DataInputStream(new String().getClass().getResourceAsStream(path));
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);

         byte aByte;
         try {
            // the stored bytes are inverted; reading ends at the end of the stream
            while(true) {
               aByte = dis.readByte();
               dos.writeByte(~aByte);
            }
         } catch (Exception e) {
            dos.close();
            dis.close();
            byte[] imageData = baos.toByteArray();
            Image image = Image.createImage(imageData, 0, imageData.length);
            return image;
         } catch (Throwable t) {
            dos.close();
            dis.close();
            throw t;
         }
      } catch (Exception e2) {
         return null;
      }
   }

   /**
    * Each call either saves or loads record 1 of the named store. Saving deletes the store first,
    * so it reopens empty and the data is added as the first record; setRecord runs only if that
    * delete failed. Loading an empty store returns null, saving null data does nothing, errors are
    * swallowed, and a save returns null.
    */
   public static byte[] saveOrLoadRecord(boolean load, byte[] data, String recordName) {
      byte[] result = null;
      if (data != null || load) {
         if (!load) {
            try {
               RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
               ;
            }
         }

         try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() == 0) {
               if (!load) {
                  store.addRecord(data, 0, data.length);
               }
            } else if (load) {
               result = store.getRecord(1);
            } else {
               store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
         } catch (Exception e2) {
            ;
         }
      }

      return result;
   }

   /**
    * Black copies one pixel left, right, up and down sit under a white copy; the clip is reset to
    * 240 by 320 and the colour is left white.
    */
   public static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.drawString(str, x - 1, y, anchor);
      g.drawString(str, x + 1, y, anchor);
      g.drawString(str, x, y - 1, anchor);
      g.drawString(str, x, y + 1, anchor);
      g.setColor(16777215);
      g.drawString(str, x, y, anchor);
   }

   /**
    * Transforms above 7 fall back to 0. Values 4 to 7 are the MIDP quarter-turn transforms, which
    * swap width and height, so the clip swaps them too. The caller's clip is restored afterwards.
    */
   public static void drawTransformedRegion(Graphics g, Image img, int x, int y, int regionX, int regionY, int regionWidth, int regionHeight, int transform) {
      if (transform > 7) {
         transform = 0;
      }

      int prevClipX = g.getClipX();
      int prevClipY = g.getClipY();
      int prevClipW = g.getClipWidth();
      int prevClipH = g.getClipHeight();
      if (transform < 4) {
         g.setClip(x, y, regionWidth, regionHeight);
      } else {
         g.setClip(x, y, regionHeight, regionWidth);
      }

      g.drawRegion(img, regionX, regionY, regionWidth, regionHeight, transform, x, y, 0);
      g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
   }

   private static int nextNonNegative() {
      // Shifting left then unsigned right clears the sign bit, giving 0 to 2147483647.
      return random.nextInt() << 1 >>> 1;
   }

   /**
    * Both ends are inclusive and max must not be below min; for 3 and 5 the result is n % 3 + 3,
    * within 3..5.
    */
   public static int randomInRange(int min, int max) {
      return nextNonNegative() % (max - min + 1) + min;
   }

   /**
    * Reads an unsigned 16-bit length, then that many 2-byte chars rather than modified UTF-8.
    */
   public static String readString(DataInputStream dis) throws Exception {
      int len = dis.readUnsignedShort();
      StringBuffer sb = new StringBuffer(len);

      for(int i = 0; i < len; ++i) {
         sb.append(dis.readChar());
      }

      return sb.toString();
   }

   /**
    * Compares centre distances with half the summed sizes, so touching edges count: (0,0,10,10)
    * against (10,0,10,10) gives dx 10 against 10, which is true.
    */
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int dx = Math.abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
      int dy = Math.abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
      return dx <= w1 + w2 >> 1 && dy <= h1 + h2 >> 1;
   }
}
