/*
 * Extends the game MIDlet so the advSlip screen can be shown before the game. The game's own
 * screen is kept in originCanvas so it can be restored later. The constructor body captures
 * whatever is current after the super constructor has set the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtendTorpedoMidlet extends GameMIDlet {
   Displayable originCanvas = null;
   AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);

   public ExtendTorpedoMidlet() {
      this.originCanvas = Display.getDisplay(this).getCurrent();
   }

   public void destroyApp(boolean unconditional) {
      super.destroyApp(unconditional);
   }

   public void pauseApp() {
      super.pauseApp();
   }

   /**
    * advSlip is shown instead of the game when it reports a start screen. Otherwise, or when
    * advSlip is itself the remembered screen, the game's startApp runs.
    */
   public void startApp() {
      Displayable current = Display.getDisplay(this).getCurrent();
      if (this.originCanvas == this.advSlip) {
         try {
            super.startApp();
         } catch (MIDletStateChangeException e) {
            // GameMIDlet.startApp does not throw
         }
      } else {
         if (current != null && this.originCanvas == null) {
            this.originCanvas = current;
         }

         if (this.advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(this.advSlip);
         } else {
            try {
               super.startApp();
            } catch (MIDletStateChangeException e) {
               // GameMIDlet.startApp does not throw
            }
         }
      }
   }

   /**
    * With no remembered screen, this starts the game and spins until the current display differs
    * from advSlip. It then shows the remembered screen and starts the game again if that screen is
    * not visible.
    */
   public void startOriginApp() {
      if (this.originCanvas == null) {
         try {
            super.startApp();
         } catch (MIDletStateChangeException e) {
            // GameMIDlet.startApp does not throw
         }
         this.originCanvas = Display.getDisplay(this).getCurrent();

         while(this.originCanvas == this.advSlip) {
            this.originCanvas = Display.getDisplay(this).getCurrent();
         }
      }

      Display.getDisplay(this).setCurrent(this.originCanvas);
      if (!this.originCanvas.isShown()) {
         try {
            super.startApp();
         } catch (MIDletStateChangeException e) {
            // GameMIDlet.startApp does not throw
         }
      }

   }

   public void destroyOriginApp() {
      this.destroyApp(true);
   }
}
