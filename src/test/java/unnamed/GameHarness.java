package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Base of the game tests: starts a MIDlet in the emulator and drives its canvas with key codes.
 * The game thread (GameCanvas.run, 50 ms frames) keeps running; a key is pressed, held for one
 * whole frame (so the frame latches it) and released, and the test then reads the canvas state.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameHarness {
	/**
	 * Negative key codes for the arrows, FIRE and the soft keys of this device.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	MIDlet midlet;
	GameCanvas game;

	@Before
	public void clearRms() {
		// Memory RMS is cleared before each test so saves never leak between tests.
		MIDletBridge.getRecordStoreManager().deleteStores();
	}

	@After
	public void stopGame() {
		// A live context means the game still runs. The painting error is checked before waiting
		// for the loop to end.
		if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
			game.quit = true;
			assertNull("painting failed", game.errorText);
			awaitDestroyed();
		}
		midlet = null;
	}

	/** Starts a MIDlet the way the emulator does; its constructor makes the game canvas. */
	GameCanvas start(Class<?> midletClass) throws Exception {
		// Stops a MIDlet this test already started before starting another.
		stopGame();
		midlet = EmulatorRunner.startMidlet(midletClass);
		return game = GameCanvas.instance;
	}

	/** GameMIDlet: logo, then title, then any key opens the main menu. */
	GameCanvas startAtMenu() throws Exception {
		start(GameMIDlet.class);
		awaitState(1);
		press(FIRE);
		assertEquals(2, game.state);
		return game;
	}

	/**
	 * 开始 (newGame true), 继续 or 载入 (false) behind the memory check: sets what the menu sets, runs
	 * the body of the menu's loading thread, and waits for the map (state 3).
	 */
	GameCanvas load(boolean newGame) throws Exception {
		startAtMenu();
		// Private fields are set by reflection.
		setField(game, "loading", true);
		setField(game, "newGame", newGame);
		game.warping = false;
		game.setState(8);
		game.script.variables[12] = 0;
		com.evvonix.action.AnimationSet.imageCache.clear();
		game.loadingAnim = new com.evvonix.action.AnimationSet("/load.bin");
		game.resetWorld();
		game.script.runScript("/script/load.scr");
		awaitState(3);
		// One extra frame after the fade, so the map has been drawn with the hero in place.
		await("the map faded in", () -> (Boolean) getField(game, "fadeDone"));
		frames(1);
		return game;
	}

	static void setField(Object target, String name, Object value) throws Exception {
		// Looks up fields on GameCanvas whatever the target is, so the target must be a
		// GameCanvas.
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static Object getField(Object target, String name) {
		try {
			java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the game thread has run n whole frames from now. */
	static void frames(int n) {
		// The current frame may be partly done, hence the +1: at count 10 with n 1, it waits for
		// 12.
		final long end = GameCanvas.frameCount + n + 1;
		await("frame " + end, () -> GameCanvas.frameCount >= end);
	}

	void press(int keyCode) {
		// Held for a whole frame so it is latched, then released and given a frame so the release
		// is handled before the test reads state.
		game.keyPressed(keyCode);
		frames(1);
		game.keyReleased(keyCode);
		frames(1);
	}

	void awaitState(final int state) {
		await("state " + state, () -> game.state == state);
	}

	/** Waits until the emulator has destroyed the MIDlet (GameCanvas.run ends with notifyDestroyed). */
	void awaitDestroyed() {
		await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	static void await(String what, BooleanSupplier condition) {
		// Polls every 5 ms and fails after 10 s.
		for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep()) {
			if (System.currentTimeMillis() > deadline) {
				fail("waited 10 s for " + what);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
