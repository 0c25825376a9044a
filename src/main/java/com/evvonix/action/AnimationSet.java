/*
 * Parses a binary animation resource into a shared image, a table of packed source rectangles, and
 * a tree of tracks, keyframes and sprite cells. Callers then start, draw and query tracks by
 * index. The stream is read strictly in order: the image length and bytes, then a byte-counted
 * list of region longs. After that come byte-counted tracks, each with byte-counted keyframes,
 * each with byte-counted cells. Decoded images are shared across instances through a static cache
 * keyed by the resolved path.
 */
package com.evvonix.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationSet {
   AnimationTrack[] tracks;
   long[] regions;
   public String resourcePath;
   Image image;
   public static Hashtable imageCache = new Hashtable();

   public AnimationSet(String path) {
      this.resourcePath = path;
      // A path without .bin anywhere in it gets the suffix appended, so "/hero/move" and
      // "/hero/move.bin" resolve to the same resource and cache key.
      if (this.resourcePath.indexOf(".bin") == -1) {
         this.resourcePath = this.resourcePath + ".bin";
      }

      DataInputStream dis = null;

      try {
         dis = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
         int imageSize = dis.readInt();
         byte[] pb = new byte[imageSize];
         dis.readFully(pb);
         // The image bytes are read even on a cache hit, because the region table follows them in
         // the stream.
         if (imageCache.containsKey(this.resourcePath)) {
            this.image = (Image)imageCache.get(this.resourcePath);
         } else {
            this.image = Image.createImage(pb, 0, pb.length);
            imageCache.put(this.resourcePath, this.image);
         }

         byte count = dis.readByte();
         this.regions = new long[count];

         int i;
         for(i = 0; i < count; ++i) {
            this.regions[i] = dis.readLong();
         }

         count = dis.readByte();
         this.tracks = new AnimationTrack[count];

         int j;
         int cellCount;
         for(i = 0; i < count; ++i) {
            this.tracks[i] = new AnimationTrack();
            byte frameCount = dis.readByte();
            this.tracks[i].keyframes = new Keyframe[frameCount];

            for(j = 0; j < frameCount; ++j) {
               this.tracks[i].keyframes[j] = new Keyframe();
               this.tracks[i].keyframes[j].duration = dis.readShort();
               this.tracks[i].keyframes[j].box = dis.readLong();
               cellCount = dis.readByte();
               this.tracks[i].keyframes[j].cells = new SpriteCell[cellCount];

               for(int k = 0; k < cellCount; ++k) {
                  this.tracks[i].keyframes[j].cells[k] = new SpriteCell();
                  this.tracks[i].keyframes[j].cells[k].regionIndex = dis.readByte();
                  this.tracks[i].keyframes[j].cells[k].offsetX = dis.readShort();
                  this.tracks[i].keyframes[j].cells[k].offsetY = dis.readShort();
                  this.tracks[i].keyframes[j].cells[k].transform = dis.readByte();
                  // Each cell keeps a back-reference to this set, so drawing can reach the region
                  // table and the shared image.
                  this.tracks[i].keyframes[j].cells[k].owner = this;
               }
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (dis != null) {
               dis.close();
            }
         } catch (Exception ignored) {
         }

      }

   }

   /**
    * Out-of-range ids are ignored here and in drawTrack; for them getTrack returns null and
    * isTrackFinished reports true.
    */
   public final void startTrack(int trackId, int playCount) {
      if (trackId >= 0 && trackId <= this.tracks.length - 1) {
         this.tracks[trackId].play(playCount);
      }
   }

   public final void drawTrack(int trackId, Graphics g, int x, int y) {
      if (trackId >= 0 && trackId <= this.tracks.length - 1) {
         this.tracks[trackId].draw(g, x, y);
      }
   }

   public final AnimationTrack getTrack(int trackId) {
      return trackId >= 0 && trackId <= this.tracks.length - 1 ? this.tracks[trackId] : null;
   }

   public final boolean isTrackFinished(int trackId) {
      return trackId >= 0 && trackId <= this.tracks.length - 1 ? this.tracks[trackId].isFinished() : true;
   }
}
