/*
 * Keeps monster templates in parallel static tables loaded from /monster/monster.bin and indexed
 * by typeIndex, and drives each spawned monster through a per-frame state machine. spawn looks a
 * template up by name and places the monster at a tile centre, with speed fixed by its template.
 * In state 0, update walks short random routes until the hero comes within detectRange. State 2
 * queues the monster on the PathFinder thread, whose onPathFound callback builds steps and moves
 * to state 1. State 1 follows those steps toward the hero, asking for a new path when the hero
 * changes tile or leaving the chase when the hero gets away. Kill counts are saved and loaded as a
 * record.
 */
package unnamed;

import com.evvonix.action.AnimationSet;
import com.evvonix.util.GameUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * On-screen monster enemy: template data and AI state machine.
 */
public final class Monster extends MapEntity {
	public static byte[] behavior;
	public static short[] hp;
	public static String[] displayNames;
	public static short[] exp;
	public static byte[] category;
	public static short[] defence;
	public static short[] power;
	public static byte[] detectRange;
	public static byte[] speed;
	public static String[] names;
	/**
	 * Also fixes the template count, as loadTemplates sizes every other table from its length.
	 */
	public static byte[] killCounts;
	public AnimationSet animationSet;
	/**
	 * Set on entering state 2 and cleared after one update, so each request reaches the path
	 * finder exactly once.
	 */
	private boolean attackPending;

	private Monster() {
	}

	/**
	 * Create a monster copy from a template by index.
	 * @param index template index
	 */
	private static Monster create(final int index, final int x, final int y) {
		// Out-of-range indices, including -1 from a failed findIndex, give null.
		if (index > -1 && index < Monster.names.length) {
			final Monster monster = new Monster();
			monster.typeIndex = index;
			// Tile to pixel centre: tile 3 gives 3*16+8 = 56.
			monster.x = (x << 4) + 8;
			monster.y = (y << 4) + 8;
			monster.setState((byte)0);
			// stepsPerTile times stepSize is always 16 pixels: speed 1 gives 8 steps of 2, speed 2
			// gives 4 steps of 4.
			monster.stepsPerTile = 16 >> Monster.speed[index];
			monster.stepSize = powerOf2(Monster.speed[index]);
			return monster;
		}
		return null;
	}

	public static void saveKillCounts() {
		// false selects saving here; loadKillCounts passes true to read.
		GameUtils.saveOrLoadRecord(false, Monster.killCounts, "monster");
	}

	public static void loadKillCounts() {
		final byte[] data;
		// With no saved record, the counts from loadTemplates are kept.
		if ((data = GameUtils.saveOrLoadRecord(true, null, "monster")) != null) {
			Monster.killCounts = data;
		}
	}

	/**
	 * exponent must be non-negative for the recursion to end; 3 gives 8.
	 */
	private static int powerOf2(final int exponent) {
		if (exponent == 0) {
			return 1;
		}
		return powerOf2(exponent - 1) << 1;
	}

	/**
	 * Create a monster copy from a template by name.
	 * @param name template name
	 */
	public static Monster spawn(final String name, final int tileX, final int tileY) {
		return create(findIndex(name), tileX, tileY);
	}

	public static void loadTemplates() {
		final DataInputStream d;
		try {
			d = new DataInputStream("".getClass().getResourceAsStream("/monster/monster.bin"));
			Monster.killCounts = new byte[d.readByte()];
			Monster.names = new String[Monster.killCounts.length];
			Monster.displayNames = new String[Monster.killCounts.length];
			Monster.category = new byte[Monster.killCounts.length];
			Monster.behavior = new byte[Monster.killCounts.length];
			Monster.power = new short[Monster.killCounts.length];
			Monster.defence = new short[Monster.killCounts.length];
			Monster.speed = new byte[Monster.killCounts.length];
			Monster.detectRange = new byte[Monster.killCounts.length];
			Monster.hp = new short[Monster.killCounts.length];
			Monster.exp = new short[Monster.killCounts.length];
			// Per-record layout: name, display name, category byte, behavior byte, hp, power,
			// defence shorts, speed and range bytes, exp short.
			for (int i = 0; i < Monster.killCounts.length; ++i) {
				Monster.names[i] = GameUtils.readString(d);
				Monster.displayNames[i] = GameUtils.readString(d);
				Monster.category[i] = d.readByte();
				Monster.behavior[i] = d.readByte();
				Monster.hp[i] = d.readShort();
				Monster.power[i] = d.readShort();
				Monster.defence[i] = d.readShort();
				Monster.speed[i] = d.readByte();
				Monster.detectRange[i] = d.readByte();
				Monster.exp[i] = d.readShort();
			}
			d.close();
		}
		catch (Exception ex) {}
	}

	public final void render(final Graphics graphics) {
		if (this.animationSet != null) {
			this.animationSet.drawTrack(this.facing, graphics, this.x - GameCanvas.map.cameraX, this.y - GameCanvas.map.cameraY);
		}
	}

	public final void update() {
		switch (this.state) {
		case 0:
			// State 0 is wandering; the current facing's track feeds the bounding box that tryStep
			// and collidesWith read.
			super.animation = this.animationSet.getTrack(super.facing);
			if (super.moves != null && super.moveIndex < super.moves.length) {
				super.facing = super.moves[super.moveIndex++];
				this.animationSet.startTrack(super.facing, -1);
				// A blocked step leaves the position unchanged and rolls a new route; if the roll
				// gives none, the remaining moves continue next frame.
				if (!this.tryStep(true)) {
					this.chooseRoute();
				}
			}
			else {
				this.chooseRoute();
			}
			// Category 1 never reacts to the hero; category 0 goes to state 4, and others to state
			// 1 with moves cleared so the next frame requests a path.
			if (Monster.category[this.typeIndex] != 1 && this.isPlayerNear()) {
				if (Monster.category[this.typeIndex] == 0) {
					this.setState((byte)4);
					break;
				}
				this.setState((byte)1);
				super.moves = null;
				break;
			}
			break;

		case 1:
			if (!this.isPlayerNear()) {
				this.setState((byte)0);
				return;
			}
			else if (super.moves == null || super.targetX != GameCanvas.hero.tileX() || super.targetY != GameCanvas.hero.tileY()) {
				this.setState((byte)2);
				break;
			}
			else if (super.moveIndex >= super.moves.length) {
				// The current leg is done, so the next waypoint of route is expanded.
				super.buildSteps();
				break;
			}
			else {
				super.facing = super.moves[super.moveIndex++];
				this.animationSet.startTrack(super.facing, -1);
				this.tryStep(true);
				break;
			}
		case 2:
			if (this.attackPending) {
				// The search then runs on the finder thread; the monster stays idle in state 2
				// until onPathFound moves it on.
				GameCanvas.pathFinder.enqueue(this);
			}
			this.attackPending = false;
			break;
		}
		this.collidesWith(GameCanvas.hero);
	}

	/**
	 * Only states 0 and 2 have side effects; any other value is just stored.
	 */
	private final void setState(final byte state) {
		switch (state) {
		case 0:
			if (this.animationSet == null) {
				// The animation set loads once per instance, from /monster/ plus the display name.
				this.animationSet = new AnimationSet(new StringBuffer().append("/monster/").append(Monster.displayNames[super.typeIndex]).toString());
			}
			super.route = null;
			super.moves = null;
			super.moveIndex = 0;
			break;

		case 2:
			this.attackPending = true;
			// This snapshot of both tiles is what PathFinder.processNext searches between.
			super.targetX = GameCanvas.hero.tileX();
			super.targetY = GameCanvas.hero.tileY();
			super.startX = this.tileX();
			super.startY = this.tileY();
			break;
		}
		super.state = state;
	}
	
	public final void onPathFound() {
		// route[0] is the start tile, so stepping begins at waypoint 1.
		super.routeIndex = 1;
		super.buildSteps();
		this.setState((byte)1);
	}

	public static final int findIndex(final String s) {
		for (int i = 0; i < Monster.names.length; ++i) {
			if (s.equals(Monster.names[i])) {
				return i;
			}
		}
		return -1;
	}

	private final void chooseRoute() {
		// When the 1 to 100 roll is below 30, a 2 to 4 tile route in one direction is made; here
		// route holds direction codes, not packed tiles.
		if (GameUtils.randomInRange(1, 100) < 30) {
			final int stepCount = GameUtils.randomInRange(2, 4);
			final int direction = GameUtils.randomInRange(0, 3);
			super.route = new int[stepCount];
			for (int i = 0; i < super.route.length; ++i) {
				super.route[i] = direction;
			}
			this.expandRoute();
		}
	}

	private final void expandRoute() {
		// Each direction repeats stepsPerTile times: 3 tiles at 4 steps per tile gives 12 moves.
		super.moves = new int[super.route.length * super.stepsPerTile];
		int index = 0;
		for (int i = 0; i < super.route.length; ++i) {
			for (int j = 0; j < super.stepsPerTile; ++j) {
				super.moves[index++] = super.route[i];
			}
		}
		super.moveIndex = 0;
	}

	private final boolean isPlayerNear() {
		final int dx = Math.abs(this.x - GameCanvas.hero.x);
		final int dy = Math.abs(this.y - GameCanvas.hero.y);
		// Square check in pixels: with range 3 both axis gaps must be at most 48.
		if (dx <= Monster.detectRange[super.typeIndex] << 4 && dy <= Monster.detectRange[super.typeIndex] << 4) {
			return true;
		}
		return false;
	}

	protected final void onRemove() {
		GameCanvas.sprites.removeElement(this);
		GameCanvas.spriteIndex--;
	}

	protected final void releaseAssets() {
		this.onRemove();
		// The cache entry is evicted only after this monster leaves sprites.
		AnimationSet.imageCache.remove(this.animationSet.resourcePath);
	}
	
	
}
