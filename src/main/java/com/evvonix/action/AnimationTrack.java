/*
 * Plays timed keyframes, advancing only when play is called again, and draws whichever frame is
 * current.
 */
package com.evvonix.action;

import javax.microedition.lcdui.Graphics;

public final class AnimationTrack {
   boolean playing = false;
   int repeatsLeft = 0;
   protected Keyframe[] keyframes;
   long lastTime;
   int frameIndex;

   /**
    * When idle, a nonzero count starts at frame 0 and zero does nothing. Later calls advance once
    * the current duration in milliseconds has passed. A negative count never reaches zero, so it
    * keeps looping.
    */
   protected final synchronized void play(int loopCount) {
      if (!this.playing) {
         if (loopCount != 0) {
            this.repeatsLeft = loopCount;
            this.playing = true;
            this.frameIndex = 0;
            this.lastTime = System.currentTimeMillis();
         }
      } else {
         if (System.currentTimeMillis() - this.lastTime < (long)this.keyframes[this.frameIndex].duration) {
            return;
         }

         this.lastTime = System.currentTimeMillis();
         // With 3 frames and a count of 1, passing frame 2 stops playback and steps back, so frame
         // 2 stays drawn.
         if (this.frameIndex++ >= this.keyframes.length - 1) {
            --this.repeatsLeft;
            if (this.repeatsLeft == 0) {
               --this.frameIndex;
               this.playing = false;
               return;
            }

            this.frameIndex = 0;
         }
      }

   }

   protected final void draw(Graphics g, int x, int y) {
      this.keyframes[this.frameIndex].draw(g, x, y);
   }

   protected final boolean isFinished() {
      return !this.playing;
   }

   public final long getNextBox() {
      int next = this.frameIndex + 1 > this.keyframes.length - 1 ? 0 : this.frameIndex + 1;
      return this.keyframes[next].box;
   }
}
