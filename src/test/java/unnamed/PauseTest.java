/*
 * Tests the pause menu opened on a loaded map and the Hero rules behind it. open() pauses with the
 * left soft key and fires on an entry, after which the tests drive the status, skills, equipment,
 * item, task and save screens and check Hero, Npc, TaskManager and Monster state. The last tests
 * build a Hero off the map with freshHero and call applyItem, canAddWeight and addExp directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvonix.util.GameUtils;

import org.junit.Test;

public class PauseTest extends GameHarness {
	/** On the map: the left soft key fades to the pause menu; then down to the item and fire. */
	Hero open(int item) {
		press(LEFT_SOFT);
		awaitState(4);
		for (int i = 0; i < item; ++i) {
			press(DOWN);
		}
		press(FIRE);
		return GameCanvas.hero;
	}

	String popup() {
		return (String) getField(game, "popupText");
	}

	/** A hero of the loaded tables, off the map. */
	Hero freshHero() throws Exception {
		start(GameMIDlet.class);
		Hero hero = new Hero();
		hero.initStats();
		return hero;
	}

	@Test
	public void pauseMenuMovesReturnsToTheMapAndOpensTheMainMenu() throws Exception {
		load(true);
		press(LEFT_SOFT);
		awaitState(4);
		press(UP);
		// UP from entry 0 wraps to entry 5.
		assertEquals(5, game.pauseIndex);
		press(DOWN);
		assertEquals(0, game.pauseIndex);
		press(LEFT_SOFT);
		assertEquals(3, game.state);
		await("the map faded in", () -> (Boolean) getField(game, "fadeDone"));
		press(LEFT_SOFT);
		awaitState(4);
		press(RIGHT_SOFT);
		assertEquals(2, game.state);
		assertEquals(1, game.menuIndex);
	}

	@Test
	public void statusShowsTheNextLevelsQuota() throws Exception {
		load(true);
		GameCanvas.hero.stats[0] = 3;
		open(0);
		assertEquals(9, game.state);
		// Level 1 needs 300, level 2 needs 500 and level 3 needs 700, as the addExp test below
		// also shows.
		assertEquals(700, game.nextLevelExp);
		press(FIRE);
		assertEquals(4, game.state);
	}

	@Test
	public void skillsListTheSpellsLearned() throws Exception {
		load(true);
		open(2);
		assertEquals(16, game.state);
		assertArrayEquals(new int[] {0, -1}, new int[] {game.slots[0], game.slots[1]}); // 火球 at level 1
		GameCanvas.hero.stats[4] = 0;
		press(FIRE);
		// With no mana, fire on the skills screen shows no popup.
		assertNull(popup());
		press(RIGHT_SOFT);
		assertEquals(4, game.state);
	}

	@Test
	public void anItemsFourthBonusRaisesMaxMana() throws Exception {
		load(true);
		Hero hero = GameCanvas.hero;
		Goods.all[10].stats[6] = 10; // 头巾 with 法力上限 +10
		int life = hero.stats[3], mana = hero.stats[5];
		assertTrue(hero.applyItem(10, true));
		assertEquals(mana + 10, hero.stats[5]);
		assertEquals(life, hero.stats[3]);
	}

	@Test
	public void equipReplaceAndTakeOffChangeTheStatsByTheItemsBonuses() throws Exception {
		load(true);
		Hero hero = GameCanvas.hero;
		hero.itemCounts[2] = 1; // 木剑: 力量 +5, slot 0
		hero.itemCounts[13] = 1; // 铁剑: 力量 +12, slot 0, level 10
		int strength = hero.stats[6];
		open(1);
		assertEquals(13, game.state);
		press(FIRE);
		press(FIRE);
		assertEquals(strength + 5, hero.stats[6]);
		assertEquals(2, hero.equipped[0]);
		assertEquals(0, hero.itemCounts[2]);
		hero.stats[0] = 10;
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		// Replacing item 2 with item 13 gives +12, not +17, and puts item 2 back in the bag; its
		// slot packs id and count as 2 << 16 | 1 = 131073, whose low half is read with & 0xffff
		// elsewhere.
		assertEquals(strength + 12, hero.stats[6]);
		assertEquals(13, hero.equipped[0]);
		assertEquals(2 << 16 | 1, game.slots[1]);
		assertEquals(1, hero.itemCounts[2]);
		// The '0' key, then fire on an equipped item, asks to take it off.
		press('0');
		press(FIRE);
		assertEquals("取下装备吗?", popup());
		press(FIRE);
		assertEquals(strength, hero.stats[6]);
		assertEquals(-1, hero.equipped[0]);
		assertEquals(1, hero.itemCounts[13]);
	}

	@Test
	public void equipRefusesALowLevelAndTakingOffIntoAFullBag() throws Exception {
		load(true);
		Hero hero = GameCanvas.hero;
		hero.itemCounts[14] = 50; // 皮甲, level 10: the bag is full
		hero.equipped[5] = 11; // 草鞋
		open(1);
		press(FIRE);
		assertEquals("等级不够!", popup());
		press(FIRE);
		assertEquals(-1, hero.equipped[2]);
		// '0' and four DOWNs then select the equipped 草鞋, whose removal is refused because 50
		// pieces already fill the bag.
		press('0');
		for (int i = 0; i < 4; ++i) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals("背包已满!", popup());
		press(FIRE);
		assertEquals(11, hero.equipped[5]);
		assertEquals(0, hero.itemCounts[11]);
	}

	@Test
	public void usingAConsumableRaisesLifeAndLowersItsCount() throws Exception {
		load(true);
		Hero hero = GameCanvas.hero;
		hero.itemCounts[0] = 12; // 小还丹: 生命 +50, stacks of 10 and 2
		hero.stats[2] = 10;
		open(3);
		assertEquals(12, game.state);
		assertEquals(10, game.slots[0] & 0xffff);
		assertEquals(2, game.slots[1] & 0xffff);
		press(FIRE);
		assertEquals("使用物品吗?", popup());
		press(FIRE);
		// Life goes 10 + 50 = 60, and the first stack drops from 10 to 9.
		assertEquals(60, hero.stats[2]);
		assertEquals(11, hero.itemCounts[0]);
		assertEquals(9, game.slots[0] & 0xffff);
	}

	@Test
	public void droppingWorksAndAPriceZeroQuestItemCannotBeUsed() throws Exception {
		load(true);
		Hero hero = GameCanvas.hero;
		hero.itemCounts[2] = 1; // 木剑
		hero.itemCounts[4] = 1; // 蛇肉, quest item subtype 1
		hero.itemCounts[5] = 1; // 绿色珍珠, quest item subtype 0
		open(3);
		// Item 2 and item 4 are dropped in turn; item 5, a quest item, cannot be used, so its
		// count stays 1.
		press(FIRE);
		assertEquals("扔掉物品吗?", popup());
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("扔掉物品吗?", popup());
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("无法使用!", popup());
		press(FIRE);
		assertArrayEquals(new byte[] {0, 0, 1}, new byte[] {hero.itemCounts[2], hero.itemCounts[4], hero.itemCounts[5]});
	}

	@Test
	public void taskListReplacesKillAndItemCounts() throws Exception {
		load(true);
		open(4);
		assertEquals(6, game.state);
		assertArrayEquals(new String[] {"没有任务"}, game.pageLines);
		press(FIRE);
		assertEquals(4, game.state);
		TaskManager.markDone("打狼");
		TaskManager.markDone("蛇肉");
		Monster.killCounts[Monster.findIndex("野狼")] = 3;
		GameCanvas.hero.itemCounts[Goods.indexOf("蛇肉")] = 2;
		// Tasks marked done and counts set while paused show up when the list is reopened.
		press(FIRE);
		assertArrayEquals(new String[] {"消灭野狼(已杀3只)", "收集蛇肉(已有2个)"}, game.pageLines);
	}

	@Test
	public void saveThenLoadOnAFreshStartGivesBackTheGame() throws Exception {
		load(true);
		Hero hero = GameCanvas.hero;
		// 400 exp reaches level 2 with 100 left over; stats are copied after every change so the
		// reload can be compared.
		hero.addExp(400);
		hero.stats[17] = 123;
		hero.itemCounts[6] = 2;
		hero.itemCounts[2] = 1;
		hero.equipped[3] = 12;
		hero.magic[2] = 1;
		GameCanvas.placeHero(15, 9, 1);
		Npc.flags[Npc.findIndex("姥姥")] = 2;
		TaskManager.markDone("打狼");
		Monster.killCounts[0] = 4;
		int[] stats = hero.stats.clone();
		press(LEFT_SOFT);
		awaitState(4);
		// UP from entry 0 wraps to entry 5, the save entry.
		press(UP);
		press(FIRE);
		assertTrue((Boolean) getField(game, "saved"));
		// load(false) restarts the MIDlet; clearRms runs only before each test, so the saved
		// record survives into the reload.
		load(false);
		hero = GameCanvas.hero;
		assertEquals(3, GameCanvas.map.mapId);
		assertArrayEquals(new int[] {15, 9, 1}, new int[] {hero.tileX(), hero.tileY(), hero.facing});
		assertArrayEquals(stats, hero.stats);
		assertArrayEquals(new byte[] {2, 1, 12, 1}, new byte[] {hero.itemCounts[6], hero.itemCounts[2], hero.equipped[3], hero.magic[2]});
		assertEquals(2, Npc.flags[Npc.findIndex("姥姥")]);
		assertEquals(1, TaskManager.states[TaskManager.findIndex("打狼")]);
		assertEquals(4, Monster.killCounts[0]);
	}

	@Test
	public void loadingWithNoSaveStartsANewGame() throws Exception {
		// clearRms has emptied the stores, so load(false) falls back to a new game.
		load(false);
		assertEquals(3, GameCanvas.map.mapId);
		assertEquals(17, GameCanvas.hero.tileX());
		assertEquals(1, GameCanvas.hero.stats[0]);
	}

	@Test
	public void paidSavePromptUnpaidPathFailsAndPromptsAgain() throws Exception {
		load(true);
		// With this flag set, saving goes through the paid prompt, unlike the plain save in the
		// test above.
		Npc.flags[Npc.findIndex("语蓉")] = 3;
		press(LEFT_SOFT);
		awaitState(4);
		press(UP);
		press(FIRE);
		assertTrue(game.savePromptVisible);
		// The choice starts at 1; each fire sends unpaid, fails and brings the prompt back, and UP
		// moves the choice to 0.
		for (int choice = 1; choice >= 0; --choice) {
			assertEquals(choice, game.savePromptChoice);
			press(FIRE);
			await("the prompt again", () -> game.savePromptStep == 0);
			assertFalse(game.smsSent);
			assertTrue(game.savePromptLines[0].startsWith("保存进度每次1元"));
			press(UP);
		}
		// Neither unpaid try stored anything: the SMS count is 0 and there is no hero record.
		assertEquals(0, GameUtils.saveOrLoadRecord(true, null, "smscount")[0]);
		assertNull(GameUtils.saveOrLoadRecord(true, null, "hero"));
		press(RIGHT_SOFT);
		assertFalse(game.savePromptVisible);
		assertEquals(4, game.state);
	}

	@Test
	public void applyItemAddsPointsOrPercentOfTheBaseAndChecksTheLevel() throws Exception {
		Hero hero = freshHero(); // level 1: 生命上限 120
		hero.stats[2] = 0;
		assertTrue(hero.applyItem(0, true)); // 小还丹: 生命 +50 points
		assertEquals(50, hero.stats[2]);
		hero.stats[2] = 0;
		// Points versus percent: item 6 adds 100 % of the 120 base, so life goes from 0 to 120.
		assertTrue(hero.applyItem(6, true)); // 回魂丹: 生命 +100 %
		assertEquals(120, hero.stats[2]);
		assertFalse(hero.applyItem(13, true)); // 铁剑 needs level 10
		assertEquals(120, hero.stats[2]);
	}

	@Test
	public void canAddWeightCountsStacksOfTenAtTheCarryLimit() throws Exception {
		Hero hero = freshHero();
		hero.itemCounts[2] = 49;
		hero.itemCounts[0] = 1;
		// The asserts fit a limit of 50 units: 49 pieces of item 2 plus one stack of ten of item
		// 0. Nine more of item 0 keep a single stack, ten start a second, and one more item 2
		// makes 51; the counts are left as they were.
		assertTrue(hero.canAddWeight(0, 9));
		assertFalse(hero.canAddWeight(0, 10));
		assertFalse(hero.canAddWeight(2, 1));
		assertEquals(1, hero.itemCounts[0]);
	}

	@Test
	public void addExpClimbsSeveralLevels() throws Exception {
		Hero hero = freshHero();
		// 1600 exp: 300, 500 and 700 lift level 1 to 4, 100 remains, and max life rises from 120
		// to 180.
		assertTrue(hero.addExp(300 + 500 + 700 + 100));
		assertEquals(4, hero.stats[0]);
		assertEquals(100, hero.stats[1]);
		assertEquals(180, hero.stats[3]);
		assertEquals(1, hero.magic[2]); // 金钱镖 at level 4
		// 100 + 799 = 899 is still short of level 5.
		assertFalse(hero.addExp(799));
	}
}
