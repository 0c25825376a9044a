/*
 * Runs script files from /test/ and the shipped NPC scripts through GameHarness, then checks that
 * each command group reaches the game's fields and that the script stays suspended while a talk,
 * walk, question, screen or fight it started is still open. Helpers look up NPCs and monsters in
 * GameCanvas.sprites by type index, read the private hint flag by reflection, and wait for a state
 * to appear and then hold. Each test calls load(true) before running a script so that the runner
 * and the map exist.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The script runner: each command group calls through to the game, waits and resumes. */
public class ScriptTest extends GameHarness {
	/**
	 * A short name becomes a resource path, so "npc" runs /test/npc.scr.
	 */
	void run(String script) {
		game.script.runScript("/test/" + script + ".scr");
	}

	/**
	 * hintVisible is private and is read by reflection; the cast to Boolean throws if the field is
	 * absent or has another type.
	 */
	boolean toast() {
		return (Boolean) getField(game, "hintVisible");
	}

	/**
	 * Returns the first Npc sprite whose type index equals the named type's index, or null when
	 * none is on the map, which is what the removal check relies on.
	 */
	static Npc npc(String name) {
		for (Object o : GameCanvas.sprites) {
			if (o instanceof Npc && ((Npc) o).typeIndex == Npc.findIndex(name)) {
				return (Npc) o;
			}
		}
		return null;
	}

	/**
	 * Counts Monster sprites of the named type, and a null name counts every monster sprite.
	 */
	static int walkers(String name) {
		int n = 0;
		for (Object o : GameCanvas.sprites) {
			if (o instanceof Monster && (name == null || ((Monster) o).typeIndex == Monster.findIndex(name))) {
				n++;
			}
		}
		return n;
	}

	/** The screen is up and stays up: the script waits on it. */
	void shown(int state) {
		awaitState(state);
		// The two extra frames show that the screen was not closed straight away by the script
		// resuming.
		frames(2);
		assertEquals(state, game.state);
	}

	@Test
	public void talkWaitsForItsLastPageNpcCommandsPassThroughAndCloseShutsThePanel() throws Exception {
		load(true);
		run("npc");
		await("the talk", () -> game.dialogVisible);
		Npc npc = npc("语蓉");
		// Positions are tile centres in pixels: 6 * 16 + 8 gives 104.
		assertEquals(6 * 16 + 8, npc.x);
		assertEquals(3 * 16 + 8, npc.y);
		assertEquals(2, npc.state);
		assertTrue(game.dialogText[0].startsWith("语蓉：你好"));
		// The NPC's own dialogue is started while the scripted talk is still open; the asserts
		// after FIRE show that the script went on instead: the NPC is gone and a question is up
		// with an empty panel.
		game.script.startDialogue("/npc/d6.scr");
		press(FIRE);
		assertTrue(toast());
		assertTrue(game.dialogVisible);
		assertNull(game.dialogText);
		assertNull(npc("语蓉"));
		press('1');
		assertFalse(game.dialogVisible);
	}

	@Test
	public void walkersAreAddedAndRemovedAndAskPutsTheDigitInVariable9() throws Exception {
		load(true);
		run("walkers");
		await("the question", this::toast);
		assertEquals(2, walkers("野狼"));
		assertEquals(1, walkers("山猪"));
		press('1');
		// The digit key pressed is stored as its value in variable 9, so '1' gives 1.
		assertEquals(1, game.script.variables[9]);
		await("the second question", this::toast);
		assertEquals(0, walkers("野狼"));
		assertEquals(1, walkers("山猪"));
		press('2');
		assertEquals(2, game.script.variables[9]);
		// A null name counts monsters of any type, so zero means every walker was removed.
		assertEquals(0, walkers(null));
	}

	@Test
	public void heroIsPlacedAndTheScriptWaitsWhileHeWalksAndDialoguesWaitForTheScript() throws Exception {
		load(true);
		run("hero");
		// busy is true while the hero's scripted walk is running.
		await("the walk", () -> game.script.busy);
		assertEquals(15, game.hero.startX);
		assertEquals(10, game.hero.startY);
		assertEquals(0, game.script.variables[1]);
		await("the arrival", () -> game.script.variables[1] == 7);
		game.script.startDialogue("/npc/d6.scr");
		// A dialogue started while the script is busy does not open; the dialog flag is still
		// false after the walk.
		assertTrue(game.script.busy);
		await("the second arrival", () -> !game.script.busy);
		assertEquals(12, game.hero.tileX());
		assertEquals(10, game.hero.tileY());
		assertFalse(game.dialogVisible);
		game.script.startDialogue("/npc/d6.scr");
		await("the dialogue", () -> game.dialogVisible);
		assertTrue(game.dialogText[0].startsWith("土地"));
	}

	@Test
	public void warpLoadsTheOtherMapWithTheHeroWhereTheScriptSays() throws Exception {
		load(true);
		run("warp");
		// Map 20 counts as entered only once state 3 returns and the private fadeDone flag is set,
		// so the hero's tile is read after the transition.
		await("map 20", () -> game.map.mapId == 20 && game.state == 3 && (Boolean) getField(game, "fadeDone"));
		assertEquals(7, game.hero.tileX());
		assertEquals(11, game.hero.tileY());
		assertEquals(0, game.hero.facing);
		assertEquals(1, game.script.variables[10]);
	}

	@Test
	public void eachScreenPassesItsArgumentsAndTheScriptResumesOnlyWhenItCloses() throws Exception {
		load(true);
		run("screens");
		shown(14);
		int[] slots = (int[]) getField(game, "slots");
		assertEquals(2, game.itemCount);
		// Each slot packs the item id into the high 16 bits and the count into the low bits, so 2
		// << 16 | 1 is item 2, once.
		assertEquals(2 << 16 | 1, slots[0]);
		assertEquals(13 << 16 | 1, slots[1]);
		press(RIGHT_SOFT);
		shown(15);
		press(RIGHT_SOFT);
		shown(6);
		assertEquals("标题", game.pageTitle);
		assertEquals("第一页", game.pageLines[0]);
		press(FIRE);
		shown(10);
		assertTrue(game.skippable);
		press(LEFT_SOFT);
		shown(11);
		assertEquals("存好了", game.pageLines[0]);
		await("the overlay", () -> game.overlayVisible);
		frames(2);
		assertEquals(0, game.overlayMode);
		assertEquals(-1, game.overlayLoop);
		assertTrue(game.overlayVisible);
		press(FIRE);
		shown(17);
		assertEquals(0, game.fight.groupId);
		assertEquals(2, game.fight.monsters.length);
		assertEquals(0, game.script.variables[1]);
		// debug is static, so the finally block resets it even if a press fails, which keeps it
		// from carrying into later tests.
		GameCanvas.debug = true;
		try {
			press(DOWN);
			press(RIGHT);
			press(FIRE);
			press(FIRE);
		} finally {
			GameCanvas.debug = false;
		}
		// Variable 1 reaching 5 shows that the script resumed only after the fight ended.
		await("the script after the fight", () -> game.script.variables[1] == 5);
		assertEquals(3, game.state);
	}

	@Test
	public void storyCommandsSetStateAndIfTakesEitherBranchOnEachKindOfCondition() throws Exception {
		load(true);
		TaskManager.markDone("打狼");
		game.hero.itemCounts[Goods.indexOf("回魂丹")] = 2;
		run("story");
		frames(1);
		assertEquals(1, TaskManager.states[TaskManager.findIndex("找吃的")]);
		assertEquals(0, TaskManager.states[TaskManager.findIndex("打狼")]);
		assertEquals(2, Npc.flags[Npc.findIndex("语蓉")]);
		assertEquals(3, game.script.variables[9]);
		// v aliases the script's variables array, so the write to v[9] below changes what the
		// second "if" run reads.
		int[] v = game.script.variables;
		run("if");
		frames(1);
		// The first nine variables record the branch each if took. After the conditions are
		// flipped below, entries 2, 3, 4 and 7 change from 1 to 2 and the rest stay the same.
		assertArrayEquals(new int[] {1, 2, 1, 1, 1, 0, 0, 1, 0}, Arrays.copyOf(v, 9));
		TaskManager.markUndone("找吃的");
		Npc.flags[Npc.findIndex("语蓉")] = 0;
		v[9] = 7;
		game.hero.itemCounts[Goods.indexOf("回魂丹")] = 0;
		run("if");
		frames(1);
		assertArrayEquals(new int[] {1, 2, 2, 2, 2, 0, 0, 2, 0}, Arrays.copyOf(v, 9));
	}
}
