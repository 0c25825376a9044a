/*
 * Opens help from the main menu (UP twice from index 0 wraps to entry 4) and checks its lines
 * against help.bin wrapped at width 210. pageCount is the last page index, (lines - 1) / 10: 25
 * lines give pages 0 to 2, and DOWN stops at that index.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvonix.util.GameUtils;
import java.io.DataInputStream;
import org.junit.Test;

public class HelpTest extends GameHarness {
	@Test
	public void helpTextInPagesOfTenLines() throws Exception {
		startAtMenu();
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals(6, game.state);
		assertEquals("帮助", game.pageTitle);
		String text = new DataInputStream(getClass().getResourceAsStream("/help.bin")).readUTF();
		assertArrayEquals(GameUtils.wrapText(GameCanvas.font, text, 210), game.pageLines);
		assertEquals((game.pageLines.length - 1) / 10, game.pageCount);
		assertTrue("help.bin should fill more than one page", game.pageCount >= 1);

		for (int page = 1; page <= game.pageCount + 1; ++page) {
			press(DOWN);
			assertEquals(Math.min(page, game.pageCount), game.pageIndex);
		}
		press(UP);
		assertEquals(game.pageCount - 1, game.pageIndex);
		press(FIRE);
		assertEquals(2, game.state);
		assertEquals(4, game.menuIndex);
	}
}
