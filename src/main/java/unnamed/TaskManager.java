/*
 * Loads task names and descriptions from /task.bin, keeps one state byte per task saved under the
 * "task" record, and renders the descriptions of tasks in state 1 as wrapped lines, with one
 * $-delimited counter token replaced by a live count.
 */
package unnamed;

import com.evvonix.util.GameUtils;

import java.io.DataInputStream;
import java.util.Vector;

public final class TaskManager {
	private static String[] names;
	private static String[] descriptions;
	public static byte states[];

	public static void load() {
		DataInputStream in = null;
		try {
			in = new DataInputStream("".getClass().getResourceAsStream(
					"/task.bin"));
			// The count is one signed byte; each task is a name string followed by a description
			// string.
			int count = in.readByte();
			states = new byte[count];
			names = new String[count];
			descriptions = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = GameUtils.readString(in);
				descriptions[i] = GameUtils.readString(in);
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	static final int findIndex(String name) {
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) return i;
		}
		return -1;
	}

	public static void save() {
		GameUtils.saveOrLoadRecord(false, states,  "task");
	}

	public static void restore() {
		byte[] data;
		// Copies only the overlap of saved and current lengths; with no record the states keep
		// their current values.
		if ((data = GameUtils.saveOrLoadRecord(true, null,  "task")) != null) {
			for (int i = 0; i < data.length && i < states.length; i++)
				states[i] = data[i];
		}
	}

	public static void markDone(String name) {
		int i;
		// Names not in task.bin are ignored; state 1 makes getActiveTasks list the task, and 0
		// hides it.
		if ((i = findIndex(name)) != -1)
			states[i] = 1;
	}

	public static void markUndone(String name) {
		int i;
		if ((i = findIndex(name)) != -1)
			states[i] = 0;
	}

	public static String[] getActiveTasks() {
		Vector items = new Vector();
		for (int i = 0; i < TaskManager.states.length; i++) {
			if (TaskManager.states[i] == 1) {
				String action = TaskManager.descriptions[i];
				int start = 0;
				// action格式：$KA$
				if ((start = action.indexOf('$')) != -1) {
					int end = action.indexOf('$', start + 1);
					String tokens = action.substring(start, end + 1);
					// For "Kill $Gwolf$ now", tokens is "$Gwolf$", kind is 'G' and name is "wolf";
					// the token becomes that monster's kill count, 'W' uses the hero's item count,
					// and any other kind gives 0.
					String name = tokens.substring(2, tokens.length() - 1);

					char kind = tokens.charAt(1);
					byte count = 0;
					if (kind == 'G') {
						int index;
						if ((index = Monster.findIndex(name)) != -1) {
							count = Monster.killCounts[index];
						}
					} else if (kind == 'W') {
						int index = Goods.indexOf(name);
						if (index != -1) {
							count = GameCanvas.hero.itemCounts[index];
						}
					}

					StringBuffer b = new StringBuffer();
					b.append(action.substring(0, start));
					b.append(count);
					b.append(action.substring(end + 1));
					action = b.toString();
				}
				String[] lines = GameUtils.wrapText(GameCanvas.font, action, 210);
				for (int j = 0; j < lines.length; j++) {
					items.addElement(lines[j]);
				}
			}
		}
		if (items.size() == 0) {
			return new String[] { "没有任务" };
		} else {
			String[] lines = new String[items.size()];
			items.copyInto(lines);
			return lines;
		}
	}

}
