/*
 * Supplies the concrete screens of a GameCanvas, each pairing a loader that fetches its images
 * with a draw method. The title draws a background with a looping smoke strip. The menu swaps in
 * its own background and an AnimationSet, and the pause menu and ending fetch images too.
 * enterTitle, initMenu and openPauseMenu must run before their draw methods, and forceGc and
 * onPauseClosed drop those references again so memory can be reclaimed. onGameReady picks
 * background music from the map id and adds door actors on map 1.
 */
package unnamed;

import com.evvonix.action.AnimationSet;
import com.evvonix.util.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	Image pauseOff;
	Image pauseOn;
	Image background;
	Image smoke;
	Image pauseBase;
	AnimationSet menu;
	/**
	 * Horizontal offset of the smoke strip, counted up once per title frame and wrapped back to 0
	 * on reaching 240.
	 */
	int scroll;

	public GameScreen() {
		this.init(0);
	}

	public final void enterTitle() {
		this.background = GameUtils.loadPng("/back.png");
		this.smoke = GameUtils.loadPng("/smoke.png");
		super.enterTitle();
	}

	public final void drawTitle(final Graphics graphics) {
		graphics.drawImage(this.background, 0, 0, 0);
		++this.scroll;
		if (this.scroll == 240) {
			this.scroll = 0;
		}
		// The strip is bottom-aligned to y 320; the second copy sits one image width to the left
		// so it covers the gap the first copy leaves as it slides right.
		graphics.drawImage(this.smoke, this.scroll, 320 - this.smoke.getHeight(), 0);
		graphics.drawImage(this.smoke, this.scroll - this.smoke.getWidth(), 320 - this.smoke.getHeight(), 0);
	}

	protected final void initMenu() {
		// Smoke is only used by the title, so it is dropped before the menu assets load and the gc
		// below can reclaim it.
		this.smoke = null;
		this.background = GameUtils.loadPng("/menuback.png");
		menu = new AnimationSet("/menu.bin");
		super.initMenu();
		System.gc();
	}

	protected final void drawMenu(final Graphics graphics) {
		graphics.drawImage(this.background, 0, 0, 0);
		this.menu.drawTrack(this.menuIndex, graphics, 120, 160);
		// Until menuMoved is set, startTrack is called again each frame; once the selected item's
		// track reports finished, menuMoved stops those calls.
		if (!this.menuMoved) {
			this.menu.startTrack(this.menuIndex, 1);
			if (this.menu.isTrackFinished(this.menuIndex)) {
				this.menuMoved = true;
			}
		}
	}

	public final void forceGc() {
		this.background = null;
		// The cache entry is looked up through menu.resourcePath, so this must run before menu is
		// nulled, and initMenu must have run first.
		AnimationSet.imageCache.remove(this.menu.resourcePath);
		this.menu = null;
		System.gc();
	}

	public final void drawPauseMenu(final Graphics graphics) {
		graphics.drawImage(this.pauseBase, 0, 0, 0);
		// pauseOff and pauseOn are drawn as strips of 13-pixel rows; each of the six slots clips a
		// 43x13 window 32 pixels below the previous one and shifts the strip up by 13 per slot.
		// For i = 2 the clip starts at y 109 and the strip top at 83, showing strip rows 26 to 38.
		for (int i = 0; i < 6; ++i) {
			graphics.setClip(97, 45 + i * 32, 43, 13);
			graphics.drawImage(this.pauseOff, 97, 45 + i * 32 - i * 13, 0);
			if (this.pauseIndex == i) {
				graphics.drawImage(this.pauseOn, 97, 45 + i * 32 - i * 13, 0);
			}
		}
	}

	public final void onPauseClosed() {
		this.pauseBase = null;
		this.pauseOff = null;
		this.pauseOn = null;
		System.gc();
	}

	public final void openPauseMenu() {
		this.pauseBase = GameUtils.loadPng("/pause.png");
		this.pauseOff = GameUtils.loadPng("/pause0.png");
		this.pauseOn = GameUtils.loadPng("/pause1.png");
		super.openPauseMenu();
	}

	public final void drawEnding(final Graphics graphics) {
		// The ending images load lazily on the first draw; anchor 17 is HCENTER|TOP, so
		// endingImage is centred on x 120 with its top at endingY.
		if (super.endingBackground == null) {
			super.endingBackground = GameUtils.loadPng("/endb.png");
			super.endingImage = GameUtils.loadPng("/gamend.png");
		}
		if (super.endingBackground != null) {
			graphics.drawImage(super.endingBackground, 0, 0, 0);
		}
		graphics.drawImage(super.endingImage, 120, super.endingY, 17);
	}

	public final void onGameReady() {
		this.music = null;
		System.gc();
		// Ranges: ids below 12 get forest, 12 to 19 mou, 27 to 29 hole (which also sets script
		// variable 12), and 20 to 26 or 30 and up get house.
		if (GameCanvas.map.mapId < 12) {
			this.music = new MidiPlayer("forest");
		}
		else if (GameCanvas.map.mapId > 11 && GameCanvas.map.mapId < 20) {
			this.music = new MidiPlayer("mou");
		}
		else if ((GameCanvas.map.mapId > 26) && (GameCanvas.map.mapId < 30)) {
			this.music = new MidiPlayer("hole");
			this.script.variables[12] = 1;
		}
		else if ((GameCanvas.map.mapId > 19 && GameCanvas.map.mapId < 27) || (GameCanvas.map.mapId > 29)) {
			this.music = new MidiPlayer("house");
		}
		if (GameCanvas.map.mapId == 1) {
			// Map 1 gets six door actors at fixed tile positions, and the return skips the map 9
			// check.
			GameCanvas.sprites.addElement(new Actor("/map/door.bin", 8, 14));
			GameCanvas.sprites.addElement(new Actor("/map/door.bin", 5, 5));
			GameCanvas.sprites.addElement(new Actor("/map/door.bin", 21, 5));
			GameCanvas.sprites.addElement(new Actor("/map/door.bin", 21, 11));
			GameCanvas.sprites.addElement(new Actor("/map/door.bin", 12, 22));
			GameCanvas.sprites.addElement(new Actor("/map/door.bin", 21, 22));
			return;
		}
		// On map 9 script variable 12 is set only when the two named NPC flags hold 3 and 2.
		if ((GameCanvas.map.mapId == 9) && Npc.flags[Npc.findIndex("\u8bed\u84c9")] == 3 && Npc.flags[Npc.findIndex("\u59e5\u59e5")] == 2) {
			this.script.variables[12] = 1;
		}
	}
}
