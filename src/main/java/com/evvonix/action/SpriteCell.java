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
      short rx = (short)(int)((this.owner.regions[this.regionIndex] & -281474976710656L) >> 48);
      short ry = (short)(int)((this.owner.regions[this.regionIndex] & 281470681743360L) >> 32);
      short rw = (short)(int)((this.owner.regions[this.regionIndex] & 4294901760L) >> 16);
      short rh = (short)(int)((this.owner.regions[this.regionIndex] & 65535L) >> 0);
      GameUtils.drawTransformedRegion(g, this.owner.image, x + this.offsetX, y + this.offsetY, rx, ry, rw, rh, this.transform);
   }
}
