/*
 * Loads NPC type tables from /npc/npc.bin into parallel static arrays, keeps one progress byte per
 * type in flags that is saved to and restored from the "npc" record, and builds map sprites from
 * those tables. loadData must run first, because the lookups, spawning and state methods all read
 * arrays it allocates.
 */
package unnamed;

import com.evvonix.action.AnimationSet;
import com.evvonix.util.GameUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends MapEntity {
	public static String[] ids;
	public static String[] animFiles;
	public static String[] imageFiles;
	public static String[] dialogues;
	/**
	 * One byte per NPC type; the map script compares these values to decide whether exits and
	 * encounters are allowed.
	 */
	public static byte[] flags;
	private static void initState() {
		flags = new byte[ids.length];
	}

	public int savedTile;

	AnimationSet animationSet;

	private Npc() {
	}

	public static void saveState() {
		GameUtils.saveOrLoadRecord(false, flags,  "npc");
	}

	public static void loadState() {
		byte[] saved;
		// Copies only the overlap of the saved record and the current table, so a record of a
		// different length neither overflows nor fails; with no record, every flag is zeroed.
		if ((saved = GameUtils.saveOrLoadRecord(true, flags, "npc")) != null) {
			for (int i = 0; i < saved.length && i < flags.length; i++)
				flags[i] = saved[i];
		} else {
			initState();
		}
	}

	public static void loadData() {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(
				"/npc/npc.bin"));
		try {
			// The count is a single signed byte, so the table holds at most 127 entries; each
			// entry is four strings in the order id, animation file, image file, dialogue file.
			int count = in.readByte();
			flags = new byte[count];
			ids = new String[count];
			animFiles = new String[count];
			imageFiles = new String[count];
			dialogues = new String[count];
			for (int i = 0; i < count; i++) {
				ids[i] = GameUtils.readString(in);
				animFiles[i] = GameUtils.readString(in);
				imageFiles[i] = GameUtils.readString(in);
				dialogues[i] = GameUtils.readString(in);
			}
		} catch (Exception ex) {
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	private static Npc createNpc(int typeIndex, int x, int y, int facing) {
		// An id unknown to findIndex arrives here as -1 and yields null.
		if (typeIndex > -1 && typeIndex < ids.length) {
			Npc sprite = new Npc();
			sprite.typeIndex = typeIndex;
			sprite.state = sprite.facing = facing;
			// Tiles are 16 pixels, so the sprite is placed at the tile centre: tile 3 gives 3*16+8
			// = 56.
			sprite.x = (x << 4) + 8;
			sprite.y = (y << 4) + 8;
			sprite.animationSet = new AnimationSet("/npc/" + animFiles[typeIndex]);

			return sprite;
		}
		return null;
	}

	public static Npc spawn(String id, int x, int y, int facing) {
		int typeIndex = findIndex(id);
		return createNpc(typeIndex, x, y, facing);
	}

	public static final int findIndex(String id) {
		for (int i = 0; i < ids.length; i++) {
			if (id.equals(ids[i])) return i;
		}
		return -1;
	}

	public static final Image getImage(String id) {
		int i = findIndex(id);
		if (i == -1)
			return GameUtils.loadPng("/npc/hero.png");
		else
			return GameUtils.loadPng("/npc/" + imageFiles[i]);
	}

	public final void render(Graphics g) {
		int ox = x - GameCanvas.map.cameraX, oy = y - GameCanvas.map.cameraY;
		animationSet.drawTrack(state, g, ox, oy);
	}

	private boolean dialogStarted = false;

	public final void update() {
		animationSet.startTrack(state, 1);
		animation = animationSet.getTrack(0);
		// dialogStarted latches the dialogue so it starts once per contact, and it can start again
		// only after the hero stops touching this NPC or its facing is no longer 0.
		if (GameCanvas.hero.facing == 0 && this.collidesWith(GameCanvas.hero)) {
			if (!dialogStarted) {				
				GameCanvas.instance.script.startDialogue("/npc/" + dialogues[typeIndex]);
				dialogStarted = true;
			}
		} else {
			dialogStarted = false;
		}
	}

	protected final void destroy() {
		GameCanvas.sprites.removeElement(this);
		GameCanvas.spriteIndex--;
		AnimationSet.imageCache.remove(animationSet.resourcePath);
	}
}
