// Stand-in for the ad SDK's start screen (AdvertTorpedoLi): a blank placeholder screen,
// no ad is fetched or shown. Any key hands the display to the game.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AdvertTorpedoLi extends Canvas {
	private static AdvertTorpedoLi instance;
	private ExtendTorpedoMidlet midlet;

	public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null || instance.midlet != midlet) {
			instance = new AdvertTorpedoLi();
			instance.midlet = midlet;
		}
		return instance;
	}

	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode) {
		// MicroEmulator makes a Displayable current only when its event thread gets to it, so the
		// MIDlet may have found no current screen yet when it looked for the game's canvas.
		if (this.midlet.originCanvas == null) {
			this.midlet.originCanvas = GameCanvas.instance;
		}
		this.midlet.startOriginApp();
	}
}
