/*
 * Drives fights through GameHarness key presses: fight() starts a new game and calls startFight
 * directly, while the first test walks to map 4 and waits for a random encounter. attack,
 * openMagic and result wrap the key sequences and wait on FightScreen.state, and the assertions
 * recompute damage, experience, gold and mana from the Monster, Magic, Goods and Hero tables.
 * SmsSender.paid is static, so it is reset after every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

import com.evvonix.sms.SmsSender;

public class FightTest extends GameHarness {
	@After
	public void unpaid() {
		SmsSender.paid = false;
	}

	/** A new game, then the fight a script's "fight group count" starts. */
	FightScreen fight(int group, int count) throws Exception {
		load(true);
		game.startFight(group, count);
		awaitState(17);
		return game.fight;
	}

	/** 普通攻击 on the first living monster; waits until the hero may act again or the fight is over. */
	void attack(FightScreen f) {
		press(FIRE);
		// The first fire picks the attack and enters state 1; the second confirms on the target.
		assertEquals(1, f.state);
		press(FIRE);
		await("the round", () -> f.state == 0 || f.state == 5);
	}

	/** 魔法攻击: down twice from 普通攻击 to the item, fire opens the spell list. */
	void openMagic() {
		press(DOWN);
		press(DOWN);
		press(FIRE);
	}

	List<String> result(FightScreen f) {
		await("the result", () -> f.state == 5);
		return Arrays.asList(f.resultLines);
	}

	/** One monster of the group, killed by one strong attack; waits for the result. */
	FightScreen won(int group) throws Exception {
		FightScreen f = fight(group, 1);
		// Damage is stats[15] minus the monster's defence, as the damage test shows, so 500 ends
		// the fight in one attack.
		game.hero.stats[15] = 500;
		attack(f);
		result(f);
		return f;
	}

	@Test
	public void aForestEncounterIsWonByAttacksThatGrantExpAndGold() throws Exception {
		load(true);
		game.setPlayerPosition(4, 11, 4, 20, 10, 2);
		await("map 4", () -> game.map.mapId == 4 && game.state == 3);
		// Polls every 20 ms for up to two minutes until a random encounter opens state 17.
		for (long end = System.currentTimeMillis() + 120000; game.state != 17; Thread.sleep(20)) {
			assertTrue("an encounter", System.currentTimeMillis() < end);
		}
		FightScreen f = game.fight;
		int n = f.monsters.length, group = f.monsters[0].typeId;
		assertTrue(n >= 1 && n <= 3 && group >= 0 && group <= 3);
		while (f.state != 5) {
			attack(f);
		}
		List<String> lines = result(f);
		// A new game starts at 0 experience and 50 gold, so the totals equal the rewards: with n =
		// 2 of group 1, exp is 2 * Monster.exp[1] and gold is 0, 5 or 10.
		assertEquals(n * Monster.exp[group], f.exp);
		assertEquals(f.exp, game.hero.stats[1]);
		assertTrue(lines.contains("经验:" + f.exp));
		assertTrue(f.gold % 5 == 0 && f.gold <= 5 * n);
		assertEquals(f.gold > 0, lines.contains("金钱:" + f.gold));
		assertEquals(50 + f.gold, game.hero.stats[17]);
		assertEquals(n, Monster.killCounts[group]);
		// Fire on the result returns to the map and drops the fight.
		press(FIRE);
		assertEquals(3, game.state);
		assertNull(game.fight);
	}

	@Test
	public void eachMonsterTypeGivesItsOwnExpAndRewardsCanBeAnyItemUpToTheLevel() throws Exception {
		assertEquals(Monster.exp[24], won(24).exp);
		Set<Integer> items = new TreeSet<>();
		// 200 draws are taken as enough to hit every item allowed at level 5 and no other.
		for (int i = 0; i < 200; ++i) {
			items.add(Goods.pickRandomReward(5));
		}
		assertEquals(Arrays.asList(2, 3, 10, 11, 12), new ArrayList<>(items));
	}

	@Test
	public void aMonstersAttackLowersLifeByPowerMinusDefence() throws Exception {
		FightScreen f = fight(3, 1);
		int life = game.hero.stats[2];
		attack(f);
		// One exchange: the monster loses stats[15] - defence[3] and the hero loses power[3] -
		// stats[10].
		assertEquals(Monster.hp[3] - (game.hero.stats[15] - Monster.defence[3]), f.monsters[0].hp);
		assertEquals(life - (Monster.power[3] - game.hero.stats[10]), game.hero.stats[2]);
	}

	@Test
	public void theArrowsWalkTheMenuAndSystemOpensTheMainMenu() throws Exception {
		FightScreen f = fight(0, 1);
		int[] keys = { DOWN, RIGHT, DOWN, RIGHT, RIGHT, LEFT, UP, LEFT, LEFT, DOWN, RIGHT, DOWN, UP, UP };
		int[] cursor = { 1, 4, 4, 3, 1, 3, 3, 4, 1, 2, 2, 0, 2, 1 };
		for (int i = 0; i < keys.length; ++i) {
			press(keys[i]);
			assertEquals("after key " + i, cursor[i], f.menuCursor);
		}
		press(FIRE);
		// The final cursor position leaves the fight for the main menu at index 1; another fire
		// keeps state 2.
		assertEquals(2, game.state);
		assertEquals(1, game.menuIndex);
		press(FIRE);
		assertEquals(2, game.state);
	}

	@Test
	public void aGroupSpellConsumesManaAndHitsAllLivingMonsters() throws Exception {
		FightScreen f = fight(0, 3);
		// Learns spell 1; one plain round comes first, so the mana read afterwards measures only
		// the spell.
		game.hero.magic[1] = 1;
		attack(f);
		int mana = game.hero.stats[4];
		openMagic();
		assertEquals(16, game.state);
		// RIGHT moves from spell 0 to spell 1, the group spell.
		press(RIGHT);
		press(FIRE);
		assertEquals(17, game.state);
		assertTrue(result(f).contains("经验:" + 3 * Monster.exp[0]));
		assertEquals(mana - Magic.consumeAmount1[1], game.hero.stats[4]);
		assertEquals(3, Monster.killCounts[0]);
	}

	@Test
	public void aSingleTargetSpellHitsTheLivingMonsterThePointerPicks() throws Exception {
		FightScreen f = fight(0, 3);
		attack(f);
		int mana = game.hero.stats[4];
		openMagic();
		press(FIRE);
		// The pointer starts on monster 1; the right soft key backs out to state 0, and after
		// reopening UP moves it to monster 2, the only one the spell then hurts.
		assertEquals(1, f.targetIndex);
		press(RIGHT_SOFT);
		assertEquals(0, f.state);
		press(FIRE);
		press(FIRE);
		press(UP);
		assertEquals(2, f.targetIndex);
		press(FIRE);
		await("the monsters' turn", () -> f.state == 0);
		assertEquals(mana - Magic.consumeAmount1[0], game.hero.stats[4]);
		assertEquals(0, f.monsters[2].hp);
		assertEquals(Monster.hp[0], f.monsters[1].hp);
	}

	@Test
	public void tooLittleManaOffersBottlesAndTheUnpaidSendFails() throws Exception {
		fight(0, 1);
		game.hero.stats[4] = 0;
		openMagic();
		// Fire with no mana gives the popup, the next fire the bottle offer and the third sends,
		// which fails while unpaid and adds no item 9.
		press(FIRE);
		assertEquals("法力不够!", getField(game, "popupText"));
		press(FIRE);
		assertArrayEquals(new String[] { "一元立刻获得3大法瓶" }, game.offerLines);
		press(FIRE);
		await("the send", () -> "发送失败".equals(game.smsResult));
		assertArrayEquals(new String[] { "发送失败" }, game.offerLines);
		assertEquals(0, game.hero.itemCounts[9]);
	}

	@Test
	public void usingAnItemInAFightPassesTheTurn() throws Exception {
		FightScreen f = fight(0, 1);
		game.hero.itemCounts[0] = 1;
		game.hero.stats[2] = 50;
		// DOWN then LEFT reach the entry that opens state 12, the item screen; two fires pick and
		// use item 0.
		press(DOWN);
		press(LEFT);
		press(FIRE);
		assertEquals(12, game.state);
		press(FIRE);
		press(FIRE);
		assertEquals(17, game.state);
		assertEquals(0, game.hero.itemCounts[0]);
		await("the monsters' turn", () -> f.state == 0);
		// Life is 50 plus item 0's first bonus minus one monster hit.
		assertEquals(50 + Goods.all[0].stats[0] - (Monster.power[0] - game.hero.stats[10]), game.hero.stats[2]);
	}

	@Test
	public void flightEndsTheFightOrPassesTheTurn() throws Exception {
		FightScreen f = fight(0, 1);
		int life = game.hero.stats[2];
		press(DOWN);
		press(RIGHT);
		press(FIRE);
		// Escape is random, so both outcomes are checked.
		assertEquals(f.escaped ? "逃跑成功!" : "逃跑失败!", getField(game, "popupText"));
		press(FIRE);
		if (f.escaped) {
			assertEquals(3, game.state);
			assertNull(game.fight);
		} else {
			await("the monsters' turn", () -> f.state == 0 && game.hero.stats[2] < life);
			assertEquals(17, game.state);
		}
	}

	@Test
	public void lowLifeOffersBloodAndTheUnpaidSendFails() throws Exception {
		FightScreen f = fight(0, 1);
		// One below 30 % of max life: at a max of 120 that is 36 - 1 = 35.
		game.hero.stats[2] = game.hero.stats[3] * 30 / 100 - 1;
		press(RIGHT_SOFT);
		assertTrue(f.healOfferVisible);
		press(FIRE);
		await("the send", () -> "发送失败".equals(game.smsResult));
		assertArrayEquals(new String[] { "发送失败" }, f.dialogLines);
		press(FIRE);
		assertFalse(f.healOfferVisible);
	}

	@Test
	public void defeatOpensTheRevivePanelWhoseSendIsUnpaidUntilPaid() throws Exception {
		FightScreen f = fight(3, 1);
		game.hero.stats[2] = 1;
		attack(f);
		assertEquals(Arrays.asList("失败"), result(f));
		press(FIRE);
		assertEquals(3, game.state);
		assertTrue(game.reviveVisible);
		press(FIRE);
		await("the send", () -> "发送失败".equals(game.smsResult));
		assertTrue(game.reviveVisible);
		assertEquals(0, game.hero.stats[2]);
		// The left soft key and a paid flag let the next fire revive the hero to full life.
		press(LEFT_SOFT);
		SmsSender.paid = true;
		press(FIRE);
		await("the revival", () -> !game.reviveVisible);
		assertEquals(game.hero.stats[3], game.hero.stats[2]);
	}

	@Test
	public void aLevelUpListsTheNewlyLearnedSpell() throws Exception {
		FightScreen f = fight(0, 1);
		// Exactly one group 0 kill short of level 2, so one kill reaches it.
		game.hero.stats[1] = Hero.expForLevel(2) - Monster.exp[0];
		attack(f);
		List<String> lines = result(f);
		assertEquals(2, game.hero.stats[0]);
		assertTrue(lines.containsAll(Arrays.asList("胜利!", Magic.magicNames[1], "升级了!")));
		// Spell 0 is known from the start, so only the new spell 1 is listed.
		assertFalse(lines.contains(Magic.magicNames[0]));
	}

	@Test
	public void aWonGroup36FightRunsFightScr() throws Exception {
		won(36);
		press(FIRE);
		// Fire on the result lets fight.scr run; the dialog it opens and the npc flag show that it
		// ran.
		await("fight.scr", () -> game.dialogVisible);
		assertEquals(1, Npc.flags[Npc.findIndex("山贼头")]);
	}
}
