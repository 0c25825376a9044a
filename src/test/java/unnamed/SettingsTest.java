/*
 * Opens the settings screen (state 5) from the menu, then checks that the right soft key returns
 * to state 2 without storing the "sound" record and that FIRE stores it. A restart of GameMIDlet
 * shows the stored flags being read back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvonix.util.GameUtils;
import org.junit.Test;

public class SettingsTest extends GameHarness {
	@Test
	public void fireSavesToRmsAndRightSoftKeyCancels() throws Exception {
		startAtMenu();
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals(5, game.state);
		press(RIGHT); // the sound line is picked first: sound off
		press(RIGHT_SOFT);
		assertEquals(2, game.state);
		assertTrue(game.musicOn && game.soundOn);
		// The record is still null after the cancel, so the sound-off toggle was never written.
		assertNull(GameUtils.saveOrLoadRecord(true, null, "sound"));

		press(FIRE);
		assertEquals(5, game.state);
		press(DOWN); // the music line
		press(LEFT); // music off
		press(FIRE);
		assertEquals(2, game.state);
		assertFalse(game.musicOn);
		assertTrue(game.soundOn);
		// Judging by the flags above, the bytes are music then sound: 0 for music off and 1 for
		// sound on.
		assertArrayEquals(new byte[] {0, 1}, GameUtils.saveOrLoadRecord(true, null, "sound"));

		start(GameMIDlet.class);
		assertFalse(game.musicOn);
		assertTrue(game.soundOn);
	}
}
