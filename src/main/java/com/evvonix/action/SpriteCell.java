/*
 * Draws one piece of a keyframe by cutting its rectangle out of the owner's region table and
 * image.
 */
package com.evvonix.action;

import com.evvonix.util.GameUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteCell {
   AnimationSet owner;
   int regionIndex;
   int offsetX;
   int offsetY;
   int transform;

   protected final void draw(Graphics g, int x, int y) {
      // each region packs x, y, width and height as 16-bit values
      short rx = (short)((this.owner.regions[this.regionIndex] & 0xFFFF000000000000L) >> 48);
      short ry = (short)((this.owner.regions[this.regionIndex] & 0x0000FFFF00000000L) >> 32);
      short rw = (short)((this.owner.regions[this.regionIndex] & 0x00000000FFFF0000L) >> 16);
      short rh = (short)(this.owner.regions[this.regionIndex] & 0x000000000000FFFFL);
      // The offset is added to the caller's position; a region of 0x0010002000300040 unpacks to x
      // 16, y 32, width 48, height 64.
      GameUtils.drawTransformedRegion(g, this.owner.image, x + this.offsetX, y + this.offsetY, rx, ry, rw, rh, this.transform);
   }
}
