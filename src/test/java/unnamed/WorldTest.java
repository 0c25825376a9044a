package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest extends GameHarness {
	@Test
	public void newGameStartsOnMap3AndTheHeroWalks() throws Exception {
		load(true);
		assertEquals(3, game.map.mapId);
		assertEquals(17, game.hero.tileX());
		assertEquals(10, game.hero.tileY());
		int x = game.hero.x;
		press(LEFT);
		assertEquals(2, game.hero.facing);
		assertTrue(game.hero.x < x);
	}
}
