/*
 * Holds one animation frame; draw paints its cells in order, later over earlier.
 */
package com.evvonix.action;

import javax.microedition.lcdui.Graphics;

public final class Keyframe {
   SpriteCell[] cells;
   long box;
   int duration;

   protected final void draw(Graphics g, int x, int y) {
      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i].draw(g, x, y);
      }

   }
}
