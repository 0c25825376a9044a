/*
 * Starts each MIDlet class and checks its first screens. ExtendTorpedoMidlet shows AdvertTorpedoLi
 * until a key hands the display to the game canvas. GameMIDlet goes from state 0 to 1 and then to
 * the menu in state 2 with the first entry selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void adScreenFirstThenTheGameAfterAnyKey() throws Exception {
		start(ExtendTorpedoMidlet.class);
		Display display = Display.getDisplay(midlet);
		// The display changes its current screen on its own event thread, so the test waits
		// instead of asserting at once.
		await("the ad screen shown", () -> display.getCurrent() instanceof AdvertTorpedoLi);
		((AdvertTorpedoLi) display.getCurrent()).keyPressed('7');
		await("the game canvas shown", () -> display.getCurrent() == game);
	}

	@Test
	public void gameMidletStartsAtTheLogoThenTitleThenMenu() throws Exception {
		start(GameMIDlet.class);
		await("the game canvas shown", () -> Display.getDisplay(midlet).getCurrent() == game);
		assertEquals(0, game.state);
		awaitState(1);
		press(RIGHT);
		assertEquals(2, game.state);
		assertEquals(0, game.menuIndex);
	}
}
