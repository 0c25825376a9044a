/*
 * Reads every item record from /goods/goods.bin into the static all array, noting the first index
 * seen of each type. Afterwards other methods look items up by index or name, cache icons per
 * index, build stat lines, and pick random type-2 rewards. loadAll must run before any other
 * static method here, since each one reads all.
 */
package unnamed;

import com.evvonix.util.GameUtils;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Game item definitions: stats, type, icon, and loader (goods/goods.bin).
 */
public final class Goods {
	/**
	 * One slot for each of types 0 to 2, holding -1 until an item of that type is read; a type
	 * outside 0 to 2 throws and ends loading in the catch.
	 */
	public static int[] firstIndexByType;
	/**
	 * Indexed by stat id: ids 0 to 8 use a value-and-unit pair in stats, ids 9 to 11 a single
	 * value.
	 */
	public static String[] statNames;
	public static Hashtable iconCache;
	public static Goods[] all;
	public String name;
	int type;
	int subType;
	int iconId;
	/**
	 * Layout from describeStats: for id below 9, stats[2*id] is the value and stats[2*id+1] the
	 * unit flag; ids 9 to 11 read stats[18] to stats[20], and stats[20] doubles as the reward
	 * level.
	 */
	short[] stats;

	{
		this.stats = new short[21];
	}

	static {
		Goods.iconCache = new Hashtable();
		Goods.statNames = new String[] { "\u751f\u547d", "\u751f\u547d\u4e0a\u9650", "\u6cd5\u529b", "\u6cd5\u529b\u4e0a\u9650", "\u529b\u91cf", "\u4f53\u529b", "\u4f53\u529b\u4e0a\u9650", "\u654f\u6377", "\u5e78\u8fd0", "\u4ef7\u683c", "\u4ef7\u683c", "\u7b49\u7ea7" };
		Goods.firstIndexByType = new int[] { -1, -1, -1 };
	}

	public static void loadAll() {
		final DataInputStream d;
		try {
			// Record layout: a short count, then per item a string name, shorts for icon id, type
			// and subtype, and 21 stat shorts.
			d = new DataInputStream("".getClass().getResourceAsStream("/goods/goods.bin"));
			final int count = d.readShort();
			Goods.all = new Goods[count];
			for (int i = 0; i < count; ++i) {
				final Goods goods = new Goods();
				goods.name = GameUtils.readString(d);
				goods.iconId = d.readShort();
				goods.type = d.readShort();
				goods.subType = d.readShort();
				if (Goods.firstIndexByType[goods.type] == -1) {
					Goods.firstIndexByType[goods.type] = i;
				}
				for (int j = 0; j < 21; ++j) {
					goods.stats[j] = d.readShort();
				}
				Goods.all[i] = goods;
			}
			d.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the first item whose name matches exactly, or -1.
	 */
	public static int indexOf(final String s) {
		for (int i = 0; i < Goods.all.length; ++i) {
			if (Goods.all[i].name.equals(s)) {
				return i;
			}
		}
		return -1;
	}

	public static Image icon(final int index) {
		// Keyed by item index rather than icon id, so two items sharing an icon each load their
		// own copy.
		final Integer key = new Integer(index);
		if (Goods.iconCache.containsKey(key)) {
			return (Image)Goods.iconCache.get(key);
		}
		final Image png = GameUtils.loadPng(new StringBuffer().append("/goods/").append(Goods.all[index].iconId).toString());
		Goods.iconCache.put(key, png);
		return png;
	}

	public static String[] describeStats(final int index, final int[] statIds) {
		final Goods goods = Goods.all[index];
		final Vector vector = new Vector();
		final StringBuffer sb = new StringBuffer();
		// Type 0 items yield a single fixed label and no stats.
		if (goods.type == 0) {
			sb.append("\u4efb\u52a1\u7269\u54c1");
			vector.addElement(sb.toString());
		}
		else {
			for (int i = 0; i < statIds.length; ++i) {
				if (statIds[i] < 9) {
					// For id 4 the value is stats[8] and the unit flag stats[9]; with 15 and 0 the
					// line is the name, ':', 15 and the fixed suffix, while a nonzero flag appends
					// '%'. Values of 0 or below are skipped.
					if (goods.stats[statIds[i] << 1] > 0) {
						sb.append(Goods.statNames[statIds[i]]);
						sb.append(':');
						sb.append(goods.stats[statIds[i] << 1]);
						if (goods.stats[(statIds[i] << 1) + 1] == 0) {
							sb.append("\u70b9");
						}
						else {
							sb.append("%");
						}
						vector.addElement(sb.toString());
						sb.delete(0, sb.length());
					}
				}
				else if (goods.stats[9 + statIds[i]] > 0) {
					sb.append(Goods.statNames[statIds[i]]);
					sb.append(':');
					sb.append(goods.stats[9 + statIds[i]]);
					vector.addElement(sb.toString());
					sb.delete(0, sb.length());
				}
			}
		}
		final String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	/**
	 * Pick a random item of type 2 whose required level (~ stats[20]) is at or below the given level.
	 * @param level highest allowed item level
	 */
	public static int pickRandomReward(final int level) {
		final byte[] candidates = new byte[Goods.all.length];
		int count = 0;
		for (int i = 0; i < Goods.all.length; ++i) {
			if (Goods.all[i].type == 2 && Goods.all[i].stats[20] <= level) {
				candidates[count++] = (byte)i;
			}
		}
		// Returns one of the count collected indices, chosen through randomInRange.
		return candidates[GameUtils.randomInRange(0, count - 1)];
	}
}
