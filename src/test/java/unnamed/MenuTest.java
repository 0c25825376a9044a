/*
 * Checks the main menu's six entries: the cursor wraps between 0 and 5, the first three entries
 * leave state 2 unchanged on a heap of at least 6291456 bytes (6 MiB), and quit at index 5
 * destroys the MIDlet and stops the frame counter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest extends GameHarness {
	@Test
	public void highlightMovesWithUpDownAndWraps() throws Exception {
		startAtMenu();
		press(UP);
		assertEquals(5, game.menuIndex);
		press(DOWN);
		assertEquals(0, game.menuIndex);
		press(DOWN);
		press(DOWN);
		assertEquals(2, game.menuIndex);
		press(UP);
		assertEquals(1, game.menuIndex);
	}

	@Test
	public void startContinueAndLoadStayBehindTheMemoryCheck() throws Exception {
		startAtMenu();
		assertTrue(Runtime.getRuntime().totalMemory() >= 6291456L);
		for (int item = 0; item < 3; ++item) {
			press(FIRE);
			frames(2);
			assertEquals(2, game.state);
			assertEquals(item, game.menuIndex);
			press(DOWN);
		}
	}

	@Test
	public void quitEndsTheGameLoopAndDestroysTheMidlet() throws Exception {
		startAtMenu();
		press(UP);
		// Pressed without press(), which would wait for frames that the ended loop never runs.
		game.keyPressed(FIRE);
		awaitDestroyed();
		assertTrue(game.quit);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		long frame = GameCanvas.frameCount;
		Thread.sleep(200);
		assertEquals(frame, GameCanvas.frameCount);
	}
}
