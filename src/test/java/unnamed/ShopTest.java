/*
 * Plays the shipped NPC scripts and the map-key panels to check buying, selling, scripted
 * branches, pages, overlays, the ending and SMS offers. Small helpers close a say line, answer a
 * question with a digit, confirm a popup and wait for an SMS result, and several checks read
 * private fields by reflection. SmsSender.paid is static, so each test that sets it resets it in a
 * finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.evvonix.sms.SmsSender;

/** Shops, scripted screens and SMS offers, reached from the shipped NPC scripts and the map keys. */
public class ShopTest extends GameHarness {
	/** Closes the script's current say line. */
	void say() {
		// Waiting for the line first keeps FIRE from landing before the line is shown.
		await("a line", () -> game.dialogVisible);
		press(FIRE);
	}

	/** Answers the script's question (showToast) with a digit. */
	void answer(char digit) {
		await("the question", () -> (Boolean) getField(game, "hintVisible"));
		press(digit);
	}

	void assertPopup(String text) {
		press(FIRE);
		// The popup text is read after FIRE, so it describes the popup that key press opened.
		assertEquals(text, getField(game, "popupText"));
	}

	void awaitSms(String result) {
		// Calling equals on the expected text copes with smsResult still being null.
		await(result, () -> result.equals(game.smsResult));
	}

	@Test
	public void innkeeperSellsAndRefusesShortMoneyAndAFullBag() throws Exception {
		load(true);
		game.script.startDialogue("/npc/d0.scr");
		say();
		say();
		answer('1');
		awaitState(14);
		assertEquals(11, getField(game, "itemCount"));
		assertTrue(Arrays.asList(((String[][]) getField(game, "slotInfo"))[0]).contains("价格:10"));
		assertPopup("购买物品吗?");
		assertPopup("购买成功!");
		assertEquals(1, game.hero.itemCounts[0]);
		// Money is held in stats[17]; a purchase at price 10 leaves 40, so the hero began with 50.
		assertEquals(40, game.hero.stats[17]);
		press(FIRE);
		// With 5 money, below the price of 10, the next purchase is refused.
		game.hero.stats[17] = 5;
		assertPopup("金钱不够!");
		press(FIRE);
		game.hero.stats[17] = 50;
		// At 120 of every item the bag counts as full, and neither the count nor the money
		// changes.
		Arrays.fill(game.hero.itemCounts, (byte) 120);
		assertPopup("背包已满!");
		press(FIRE);
		assertEquals(120, game.hero.itemCounts[0]);
		assertEquals(50, game.hero.stats[17]);
		press(RIGHT_SOFT);
		assertEquals(3, game.state);
		// waiting is false once the shop has closed, which means the script resumed.
		assertFalse(game.script.waiting);
	}

	@Test
	public void drinkerBuysAndPaysTheSellValue() throws Exception {
		load(true);
		game.hero.itemCounts[0] = 3;
		game.script.startDialogue("/npc/d8.scr");
		answer('1');
		awaitState(15);
		assertPopup("卖掉物品吗?");
		press(FIRE);
		assertEquals(2, game.hero.itemCounts[0]);
		// Selling one of three items leaves 2 and raises money from 50 to 55.
		assertEquals(55, game.hero.stats[17]);
		press(RIGHT_SOFT);
		assertEquals(3, game.state);
	}

	@Test
	public void aDigitAnswersTheQuestionAndTheScriptBranchesOnIt() throws Exception {
		load(true);
		game.script.startDialogue("/npc/d8.scr");
		answer('2');
		assertEquals(2, game.script.variables[9]);
		say();
		assertEquals(1, TaskManager.states[TaskManager.findIndex("打狼")]);
		assertEquals(3, game.state);
	}

	@Test
	public void landGodsPageOverlayAndMessageEachReturnToTheMap() throws Exception {
		load(true);
		game.script.startDialogue("/npc/d6.scr");
		say();
		awaitState(6);
		press(FIRE);
		assertEquals(3, game.state);
		await("the overlay", () -> (Boolean) getField(game, "overlayVisible"));
		await("the overlay finished", () -> !(Boolean) getField(game, "overlayVisible"));
		awaitState(11);
		long shown = System.currentTimeMillis();
		awaitState(3);
		// The message screen stays up for about three seconds; 2900 ms leaves room for timer
		// slack.
		assertTrue(System.currentTimeMillis() - shown >= 2900);
		assertFalse(game.script.waiting);
	}

	@Test
	public void theBossWinEndsTheStoryCreditsSkipAndTheMainMenuOpens() throws Exception {
		load(true);
		game.script.runScript("/npc/fight.scr");
		say();
		awaitState(18);
		int y = game.endingY;
		frames(2);
		assertTrue(game.endingY < y);
		// Setting endingY to 5 minus the image height moves the scroll close to its end, so the
		// credits finish without a long wait.
		game.endingY = 5 - game.endingImage.getHeight();
		awaitState(10);
		press(LEFT_SOFT);
		awaitState(2);
		assertTrue(game.inGame);
		assertEquals(1, Npc.flags[Npc.findIndex("山贼头")]);
	}

	@Test
	public void giftPanelFailsUnpaidAndOption2AddsMoneyWhenPaid() throws Exception {
		load(true);
		press(RIGHT_SOFT);
		assertTrue(game.storyVisible);
		press(FIRE);
		assertTrue(game.giftVisible);
		press(FIRE);
		awaitSms("发送失败");
		press(LEFT_SOFT);
		assertNull(game.smsResult);
		press(DOWN);
		press(DOWN);
		// paid is set only around this send so that the first send above failed.
		SmsSender.paid = true;
		try {
			press(FIRE);
			await("the paid send", () -> game.smsResult != null);
		} finally {
			SmsSender.paid = false;
		}
		// The paid option raises money from 50 to 350.
		assertEquals(350, game.hero.stats[17]);
	}

	@Test
	public void hintOfferShowsWhileItsTaskIsOpenFailsUnpaidAndMarksTheTaskWhenPaid() throws Exception {
		load(true);
		Npc.flags[Npc.findIndex("鬼王")] = 2;
		Npc.flags[14] = 7;
		Npc.flags[9] = 4;
		// With task 33 marked 1 the offer stays hidden, and setting it back to 0 below makes it
		// show.
		TaskManager.states[33] = 1;
		press(RIGHT_SOFT);
		assertFalse(game.hintOfferVisible);
		TaskManager.states[33] = 0;
		press(RIGHT_SOFT);
		assertTrue(game.hintOfferVisible);
		press(FIRE);
		awaitSms("发送失败");
		assertEquals("发送失败", game.offerLines[0]);
		press(FIRE);
		assertFalse(game.hintOfferVisible);
		press(RIGHT_SOFT);
		SmsSender.paid = true;
		try {
			press(FIRE);
			await("the paid send", () -> TaskManager.states[33] == 1);
		} finally {
			SmsSender.paid = false;
		}
		assertTrue(game.offerLines[0].startsWith("提示"));
	}
}
