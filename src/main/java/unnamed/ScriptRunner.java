/*
 * Loads a script resource as UTF-8, keeps its non-blank lines that do not start with '#', and runs
 * them from update() until a command sets waiting or busy. Only runScript or code outside this
 * class clears those flags, so update() can be called every frame and resumes at pc. A false if,
 * or an else reached in normal flow, calls skip, which moves pc past the matching line while
 * counting nested ifs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * 脚本解释器: UTF-8 文本, 一行一条命令, 以空格分隔参数, 最后一个参数取到行尾.
 * 条件: if map|npc 名|task 名|var 号|goods 名 (= != < >) 数值 ... else ... end
 */
public final class ScriptRunner {
	private GameCanvas canvas;
	private String[] lines;
	/**
	 * Index of the next line; update() advances it before executing, so skip starts on the line
	 * after the if or else.
	 */
	private int pc;
	/**
	 * Used by "set" and "if var"; an index outside 0 to 15 throws out of update().
	 */
	public int[] variables = new int[16];
	public boolean waiting;
	public boolean busy;

	public ScriptRunner(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Resets every field first, so a resource that cannot be read leaves lines null once the
	 * exception is swallowed.
	 */
	public final synchronized void runScript(String path) {
		this.lines = null;
		this.pc = 0;
		this.waiting = false;
		this.busy = false;
		try {
			InputStream in = "".getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			Vector v = new Vector();
			int start = 0;
			// Goes up to i == length so a last line without '\n' is kept: in "say hi\nend" the
			// cuts at 6 and 10 give "say hi" and "end".
			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || text.charAt(i) == '\n') {
					// trim also drops the '\r' of CRLF files, which skip relies on when it
					// compares lines with "end" and "else".
					String line = text.substring(start, i).trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						v.addElement(line);
					}
					start = i + 1;
				}
			}
			this.lines = new String[v.size()];
			v.copyInto(this.lines);
		} catch (Exception ex) {
		}
	}

	public final synchronized void startDialogue(String path) {
		if ((this.lines == null || this.pc >= this.lines.length) && !this.waiting && !this.busy) {
			runScript(path);
		}
	}

	public final synchronized void update() {
		while (this.lines != null && this.pc < this.lines.length && !this.waiting && !this.busy) {
			execute(split(this.lines[this.pc++], 7));
		}
	}

	/**
	 * Unknown commands are ignored; "end" does nothing because reaching it in normal flow only
	 * closes a block.
	 */
	private void execute(String[] a) {
		String c = a[0];
		if (c.equals("if")) {
			// A false test resumes after the matching else, so the else branch runs, or after the
			// matching end.
			if (!test(a)) {
				skip(true);
			}
		} else if (c.equals("else")) {
			// Reaching else means the true branch has finished, so skip passes everything up to
			// the matching end.
			skip(false);
		} else if (c.equals("end")) {
		} else if (c.equals("say") || c.equals("talk")) {
			this.waiting = true;
			this.canvas.showDialog(rest(a, 1), c.equals("say"));
		} else if (c.equals("close")) {
			this.canvas.closeDialog();
		} else if (c.equals("npc")) {
			GameCanvas.addNpc(a[1], num(a[2]), num(a[3]), num(a[4]));
		} else if (c.equals("move")) {
			GameCanvas.moveNpc(a[1], num(a[2]), num(a[3]));
		} else if (c.equals("remove")) {
			GameCanvas.removeNpc(a[1]);
		} else if (c.equals("frame")) {
			GameCanvas.setSpriteFrame(a[1], num(a[2]));
		} else if (c.equals("walker")) {
			GameCanvas.addWalker(a[1], num(a[2]), num(a[3]));
		} else if (c.equals("nowalker")) {
			GameCanvas.removeMonsters(a[1]);
		} else if (c.equals("nowalkers")) {
			GameCanvas.removeAllMonsters();
		} else if (c.equals("place")) {
			GameCanvas.placeHero(num(a[1]), num(a[2]), num(a[3]));
		} else if (c.equals("walk")) {
			this.busy = true;
			GameCanvas.hero.walkTo(num(a[1]), num(a[2]));
		} else if (c.equals("warp")) {
			// Clearing lines first means no further line of this script runs.
			this.lines = null;
			this.canvas.setPlayerPosition(num(a[1]), num(a[2]), num(a[3]), num(a[4]), num(a[5]), num(a[6]));
		} else if (c.equals("fight")) {
			this.waiting = true;
			this.canvas.startFight(num(a[1]), num(a[2]));
		} else if (c.equals("shop")) {
			this.waiting = true;
			this.canvas.openShop(num(a[1]), num(a[2]));
		} else if (c.equals("sell")) {
			this.waiting = true;
			this.canvas.openSellScreen();
		} else if (c.equals("ask")) {
			this.waiting = true;
			this.canvas.showToast(rest(a, 1));
		} else if (c.equals("page")) {
			this.waiting = true;
			this.canvas.showTextPage(rest(a, 2), 3, a[1]);
		} else if (c.equals("credits")) {
			this.waiting = true;
			this.canvas.showCredits(rest(a, 2), 3, num(a[1]) == 1);
		} else if (c.equals("message")) {
			this.waiting = true;
			this.canvas.showMessage(rest(a, 1), 3);
		} else if (c.equals("overlay")) {
			this.waiting = true;
			this.canvas.showOverlay(num(a[1]), num(a[2]), num(a[3]), a[4]);
		} else if (c.equals("ending")) {
			this.waiting = true;
			this.canvas.endingY = 320;
			this.canvas.returnState = 3;
			this.canvas.setState(18);
		} else if (c.equals("menu")) {
			this.lines = null;
			this.canvas.startTransition(2);
		} else if (c.equals("done")) {
			TaskManager.markDone(a[1]);
		} else if (c.equals("undone")) {
			TaskManager.markUndone(a[1]);
		} else if (c.equals("flag")) {
			Npc.flags[Npc.findIndex(a[1])] = (byte) num(a[2]);
		} else if (c.equals("set")) {
			this.variables[num(a[1])] = num(a[2]);
		} else if (c.equals("loaded")) {
			this.canvas.loadFinished = true;
		}
	}

	private boolean test(String[] a) {
		// Index of the operator, since map takes no name argument. For "if var 3 > 5", n = 3,
		// value = variables[3] and k = 5.
		int n = a[1].equals("map") ? 2 : 3;
		int value;
		if (a[1].equals("map")) {
			value = GameCanvas.map.mapId;
		} else if (a[1].equals("npc")) {
			value = Npc.flags[Npc.findIndex(a[2])];
		} else if (a[1].equals("task")) {
			value = TaskManager.states[TaskManager.findIndex(a[2])];
		} else if (a[1].equals("var")) {
			value = this.variables[num(a[2])];
		} else {
			value = GameCanvas.hero.itemCounts[Goods.indexOf(a[2])];
		}
		int k = num(a[n + 1]);
		String op = a[n];
		// Any operator other than =, != and < acts as >.
		return op.equals("=") ? value == k : op.equals("!=") ? value != k : op.equals("<") ? value < k : value > k;
	}

	/** 跳到配对的 else (仅当 toElse) 或 end 之后 */
	private void skip(boolean toElse) {
		// depth counts nested ifs. With variable 0 = 0, "if var 0 = 1 / say a / else / say b /
		// end" stops right after the else and runs "say b"; with 1, "say a" runs and the else then
		// skips past the end. With no match, pc reaches the last line and the script finishes.
		int depth = 0;
		while (this.pc < this.lines.length) {
			String line = this.lines[this.pc++];
			if (line.startsWith("if ")) {
				depth++;
			} else if (line.equals("end")) {
				if (depth-- == 0) {
					return;
				}
			} else if (toElse && depth == 0 && line.equals("else")) {
				return;
			}
		}
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * split merges runs of spaces among the first six parts, so "say a  b" comes back as "a b".
	 */
	private static String rest(String[] a, int from) {
		StringBuffer sb = new StringBuffer(a[from]);
		for (int i = from + 1; i < a.length; i++) {
			sb.append(' ').append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * At most max parts, the last holding the rest of the line unchanged; a line with no space
	 * gives one part.
	 */
	private static String[] split(String line, int max) {
		Vector v = new Vector();
		int start = 0;
		int i;
		while (v.size() < max - 1 && (i = line.indexOf(' ', start)) != -1) {
			v.addElement(line.substring(start, i));
			start = i + 1;
			while (start < line.length() && line.charAt(start) == ' ') {
				start++;
			}
		}
		v.addElement(line.substring(start));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
