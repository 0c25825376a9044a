/*
 * Makes a full-screen game canvas current during construction and keeps itself in the static
 * instance; its lifecycle callbacks do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;

   public GameMIDlet() {
      instance = this;
      GameScreen canvas = new GameScreen();
      canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void destroyApp(boolean unconditional) {
   }

   protected void pauseApp() {
   }

   protected void startApp() throws MIDletStateChangeException {
   }
}
