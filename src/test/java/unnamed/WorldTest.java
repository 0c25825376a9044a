/*
 * Loads a new game and moves the hero with held or pressed keys to check walking, walls, map
 * exits, NPC talk and a chasing walker. It also loads map 4 and two animation sets directly to
 * check tile bits and boxes, and checks stat growth and the experience table. hold keeps a key
 * down until a condition holds, and awaitMap waits for the fade to finish on the expected map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.evvonix.action.AnimationSet;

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
		// Facing 2 is left, and the pixel x drops after one step.
		assertTrue(game.hero.x < x);
	}

	@Test
	public void aWallStopsAStep() throws Exception {
		load(true);
		int y = game.hero.y;
		press(DOWN);
		assertEquals(1, game.hero.facing);
		// Facing turns to 1, but y stays the same because the step is blocked.
		assertEquals(y, game.hero.y);
	}

	@Test
	public void map3ExitLeadsToMap1WhoseExitsWaitForTheInnkeeper() throws Exception {
		load(true);
		GameCanvas.placeHero(1, 22, 2);
		// State 8 appears when the exit is taken; the key is released after that.
		hold(LEFT, () -> game.state == 8);
		awaitMap(1);
		assertEquals(32, game.hero.tileX());
		assertEquals(17, game.hero.tileY());
		hold(RIGHT, () -> game.dialogVisible);
		assertEquals("还是先找点吃的吧!", game.dialogText[0]);
		press(FIRE);
		assertEquals(1, game.map.mapId);
		// Setting the innkeeper's flag to 1 opens the exit that the line above blocked.
		Npc.flags[Npc.findIndex("客店老板")] = 1;
		hold(RIGHT, () -> game.state == 8);
		awaitMap(3);
		assertEquals(0, game.hero.tileX());
		assertEquals(22, game.hero.tileY());
	}

	@Test
	public void npcDialogueRunsWhenTheHeroFacesUpIntoIt() throws Exception {
		load(true);
		hold(LEFT, () -> game.hero.x <= 156);
		hold(UP, () -> game.dialogVisible);
		assertEquals(9, game.hero.tileY());
		assertTrue(game.dialogText[0].startsWith("客店老板："));
		assertTrue(game.dialogPortrait != null);
		assertEquals(1, Npc.flags[Npc.findIndex("客店老板")]);
		assertEquals("去客店找点吃的", TaskManager.getActiveTasks()[0]);
		press(FIRE);
		assertTrue(game.dialogText[0].startsWith("客店老板：吃饱了"));
	}

	@Test
	public void aForestWalkerChasesANearbyHeroAndStopsWhenHeLeaves() throws Exception {
		load(true);
		Npc.flags[Npc.findIndex("鬼王")] = 1;
		game.setPlayerPosition(4, 11, 4, 20, 10, 2);
		awaitMap(4);
		GameCanvas.addWalker("野狼", 16, 10);
		Monster wolf = (Monster) GameCanvas.sprites.lastElement();
		// Route entries pack the row into the high 16 bits and the column into the low bits, so
		// (10 << 16) + 20 is the hero's tile at column 20, row 10.
		await("a route to the hero", () -> wolf.route != null && wolf.route[wolf.route.length - 1] == (10 << 16) + 20);
		// (16 << 4) + 8 is 264, the pixel centre of the wolf's starting column; a larger x shows
		// it moved toward the hero.
		await("the wolf nearer", () -> wolf.x > (16 << 4) + 8);
		GameCanvas.placeHero(20, 1, 1);
		await("the wolf giving up", () -> wolf.state == 0);
		assertEquals(3, game.state);
	}

	@Test
	public void mapsAndAnimationsLoadTileBitsRegionsAndBoxes() throws Exception {
		Decor.images.clear();
		TileMap map = new TileMap();
		map.loadMap(4);
		assertEquals(22, map.colCount);
		assertEquals(19, map.rowCount);
		// Negative cells mark empty tiles. A ground cell keeps its value in the low byte, and a
		// roof cell has bits set in the second byte.
		assertTrue(map.map[0][0] < 0);
		int ground = map.map[10][21], roof = map.map[1][15];
		assertTrue(ground >= 0 && (ground & 0xff) > 0 && (ground & 0xff00) == 0);
		assertTrue(roof >= 0 && (roof & 0xff00) > 0);
		assertFalse(Decor.images.isEmpty());
		AnimationSet hero = new AnimationSet("/hero/move.bin");
		for (int track = 0; track < 4; track++) {
			// All four tracks of the hero set report the same box value.
			assertEquals(0xFFF9FFF8000E000FL, hero.getTrack(track).getNextBox());
		}
		assertEquals(0xFFF8FFF800100011L, new AnimationSet("/npc/man").getTrack(0).getNextBox());
	}

	@Test
	public void heroStatsDeriveFromBaseValuesAndLevel() throws Exception {
		load(true);
		int[] s = game.hero.stats;
		assertEquals(120, s[3]);
		assertEquals(120, s[2]);
		assertEquals(60, s[5]);
		assertEquals(24, s[15]);
		assertEquals(6, s[10]);
		// Adding exactly expForLevel(2) returns true and raises the level to 2, with s[3] going up
		// by 20, s[15] by 4 and s[10] by 1.
		assertTrue(game.hero.addExp(Hero.expForLevel(2)));
		assertEquals(2, s[0]);
		assertEquals(140, s[3]);
		assertEquals(28, s[15]);
		assertEquals(7, s[10]);
	}

	@Test
	public void expForLevelRisesByBandsAndEndsAt60() {
		// Levels 1 to 10 rise by 200 each, since (1900 - 100) / 9 is 200. The step at 11 is
		// larger, and level 60 returns Integer.MAX_VALUE, so experience cannot reach it.
		assertEquals(100, Hero.expForLevel(1));
		assertEquals(1900, Hero.expForLevel(10));
		assertEquals(3150, Hero.expForLevel(11));
		assertEquals(8200, Hero.expForLevel(21));
		assertEquals(81900, Hero.expForLevel(59));
		assertEquals(Integer.MAX_VALUE, Hero.expForLevel(60));
	}

	/**
	 * Presses the key, waits until the condition holds, then releases it. The extra frame lets the
	 * release be handled before the next assert.
	 */
	void hold(int key, BooleanSupplier until) {
		game.keyPressed(key);
		await("key " + key, until);
		game.keyReleased(key);
		frames(1);
	}

	void awaitMap(int id) {
		// fadeDone is private and is read by reflection; waiting for it keeps tile reads from
		// landing mid-transition.
		await("map " + id, () -> game.state == 3 && game.map.mapId == id && (Boolean) getField(game, "fadeDone"));
		frames(1);
	}
}
