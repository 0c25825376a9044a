/*
 * Runs once per tick for the hero: first it matches the hero's tile and facing against the exits
 * of the current map and moves the hero to another map through setPlayerPosition, then it rolls
 * for a random encounter. Some exits depend on NPC progress bytes in Npc.flags and show a message
 * instead of moving. The encounter roll is skipped for 2000 ms after fightEndTime and otherwise
 * starts a fight with a monster picked from a per-map id range.
 */
package unnamed;

import com.evvonix.util.GameUtils;

// 玩家类
public final class StoryEvents extends Hero {
	/**
	 * Every exit needs both a tile match and a facing: facing 2 exits sit on column 0, facing 3 on
	 * the rightmost column, facing 1 on row 12 or 25, and the last argument to setPlayerPosition
	 * usually repeats that facing.
	 */
	public final void onTick() {
		// Tile coordinates of the hero; every exit tests these rather than pixel positions.
		int tx = tileX(), ty = tileY();
		int mapId = GameCanvas.map.mapId;
		// Each case lists the exits of one map; the first argument of each setPlayerPosition is
		// itself one of these case values, and the fourth and fifth usually sit one step inside
		// the matching exit there, e.g. map 2's exit passes 11 and 2, next to map 1's door at
		// columns 11–12, row 1.
		switch (mapId) {
		case 1:
			// Unlike the other map 1 doors, this one does not check any NPC flag.
			if ((tx == 12 || tx == 13) && ty == 22 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(30, 0, 0, 5, 11, 0);
			} else if ((tx == 20 || tx == 21) && ty == 5 && facing == 0) {
				// Npc.findIndex must find this name in npc.bin, since a -1 index would throw
				// ArrayIndexOutOfBoundsException on flags; a flag above 0 opens these doors, while
				// at 0 the hero stays and a message is shown.
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(20, 0, 0, 7, 11, 0);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			} else if ((tx == 20 || tx == 21) && ty == 11 && facing == 0) {
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(22, 0, 0, 5, 11, 0);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			} else if ((tx == 8 || tx == 9) && ty == 14 && facing == 0) {
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(21, 0, 0, 5, 11, 0);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			} else if ((tx == 5 || tx == 6) && ty == 5 && facing == 0) {
				// This door has no else branch, so while the flag is 0 nothing happens at all.
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(24, 0, 0, 5, 12, 0);
			} else if ((tx == 11 || tx == 12) && ty == 1 && facing == 0) {
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(2, 9, 14, 14, 25, 0);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			} else if ((ty == 9 || ty == 10) && tx == 0 && facing == 2) {
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(4, 11, 4, 20, 10, 2);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			} else if ((tx == 20 || tx == 21) && ty == 22 && facing == 0) {
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(31, 0, 0, 5, 11, 0);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			} else if (tx == 32 && ty == 17 && facing == 3) {
				if (Npc.flags[Npc.findIndex("客店老板")] > 0)
					GameCanvas.instance.setPlayerPosition(3, 0, 16, 0, 22, 0);
				else
					GameCanvas.instance.showDialog("还是先找点吃的吧!", true);
			}
			break;
		case 2:
			// The column range is exclusive, so columns 12 through 16 trigger. Map 1's north door
			// passes 14 and 25 with facing 0, values inside this exit's tiles, but this exit needs
			// facing 1, so the hero is not sent straight back.
			if ((tx > 11 && tx < 17) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 7, 0, 11, 2, 1);
			}
			break;
		case 3:
			if ((ty == 21 || ty == 22 || ty == 23) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(1, 22, 16, 32, 17, 1);
			}
			break;
		case 4:
			if ((ty == 10 || ty == 11) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(1, 0, 3, 0, 9, 3);
			} else if ((tx == 8 || tx == 9) && ty == 0 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(5, 4, 13, 9, 25, 0);
			} else if ((ty == 17 || ty == 18) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(6, 16, 5, 21, 17, 2);
			}
			break;
		case 5:
			if ((tx == 10 || tx == 9 || tx == 8) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(4, 4, 0, 9, 0, 1);
			} else if ((ty == 7 || ty == 8) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(7, 11, 0, 21, 8, 2);
			}
			break;
		case 6:
			if ((tx == 10 || tx == 11) && ty == 0 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(7, 5, 13, 10, 25, 0);
			} else if ((ty == 17 || ty == 18) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(4, 0, 6, 0, 18, 3);
			} else if ((tx > 4 && tx < 8) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(10, 2, 0, 7, 0, 1);
			} else if ((ty == 8 || ty == 9) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(9, 16, 0, 21, 9, 2);
			}
			break;
		case 7:
			if ((ty == 7 || ty == 8) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(5, 0, 0, 0, 8, 3);
			} else if ((tx == 10 || tx == 11) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(6, 5, 0, 10, 0, 1);
			} else if ((ty == 5 || ty == 6) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(8, 16, 1, 21, 6, 2);
			}
			break;
		case 8:
			if ((ty == 5 || ty == 6) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(7, 0, 0, 0, 6, 3);
			} else if ((tx == 14 || tx == 15) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(9, 9, 0, 14, 0, 1);
			} else if ((ty == 18 || ty == 19) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(16, 11, 16, 21, 19, 2);
			}
			break;
		case 9:
			if ((tx == 14 || tx == 15) && ty == 0 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(8, 10, 13, 15, 25, 0);
			} else if ((ty == 8 || ty == 9) && tx == 21 && facing == 3) {
				// While 语蓉's flag is 3 and 姥姥's flag is 2, the three outer exits of map 9 refuse
				// with the same message; the north exit at row 0 stays open.
				if (Npc.flags[Npc.findIndex("语蓉")] == 3
						&& Npc.flags[Npc.findIndex("姥姥")] == 2) {
					GameCanvas.instance.showDialog("还是从后面走吧!", true);
				} else
					GameCanvas.instance.setPlayerPosition(6, 0, 0, 0, 9, 3);
			} else if ((tx == 6 || tx == 7) && ty == 25 && facing == 1) {
				if (Npc.flags[Npc.findIndex("语蓉")] == 3
						&& Npc.flags[Npc.findIndex("姥姥")] == 2) {
					GameCanvas.instance.showDialog("还是从后面走吧!", true);
				} else
					GameCanvas.instance.setPlayerPosition(11, 2, 0, 7, 0, 1);
			} else if ((tx == 7 || tx == 8) && ty == 6 && facing == 0
					&& Npc.flags[Npc.findIndex("姥姥")] > 0) {
				// Reached only when 姥姥's flag is above 0; with the flag at 0 this tile matches no
				// branch and nothing happens.
				GameCanvas.instance.setPlayerPosition(25, 9, 0, 14, 11, 0);
			} else if ((ty == 10 || ty == 11) && tx == 0 && facing == 2) {
				if (Npc.flags[Npc.findIndex("语蓉")] == 3
						&& Npc.flags[Npc.findIndex("姥姥")] == 2) {
					GameCanvas.instance.showDialog("还是从后面走吧!", true);
				} else
					GameCanvas.instance.setPlayerPosition(13, 16, 0, 21, 9, 2);
			}
			break;
		case 10:
			if ((tx > 4 && tx < 9) && ty == 0 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(6, 2, 13, 7, 25, 0);
			} else if ((ty == 18 || ty == 19) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(11, 16, 6, 21, 18, 2);
			}
			break;
		case 11:
			if ((tx == 6 || tx == 7 || tx == 8) && ty == 0 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(9, 1, 13, 6, 25, 0);
			} else if ((ty == 17 || ty == 18) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(10, 0, 6, 0, 18, 3);
			} else if ((ty == 15 || ty == 16 || ty == 17 || ty == 18)
					&& facing == 2 && tx == 0) {
				GameCanvas.instance.setPlayerPosition(12, 11, 11, 21, 17, 2);
			}
			break;
		case 12:
			if ((tx == 11 || tx == 12) && ty < 2 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(13, 6, 13, 12, 25, 0);
			} else if ((ty == 7 || ty == 8 || ty == 9) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(17, 11, 2, 21, 8, 2);
			} else if ((ty == 15 || ty == 16 || ty == 17 || ty == 18)
					&& tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(11, 0, 10, 0, 16, 3);
			}
			break;
		case 13:
			if ((ty == 8 || ty == 9 || ty == 10) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(9, 0, 4, 0, 10, 3);
			} else if ((ty == 11 || ty == 12 || ty == 13) && tx == 0
					&& facing == 2) {
				GameCanvas.instance.setPlayerPosition(14, 11, 6, 21, 12, 2);
			} else if ((tx == 8 || tx == 9) && ty == 10 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(27, 0, 0, 5, 12, 0);
			} else if ((tx == 11 || tx == 12) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(12, 6, 0, 11, 1, 1);
			}
			break;
		case 14:
			if ((ty == 11 || ty == 12 || ty == 13) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(13, 0, 6, 0, 12, 3);
			} else if ((tx == 12 || tx == 13) && ty == 5 && facing == 0
					&& Npc.flags[Npc.findIndex("南烟")] > 0) {
				// Reached only once 南烟's flag is above 0, whereas map 19's door needs it above 4,
				// so the two doors open at different values of the same counter.
				GameCanvas.instance.setPlayerPosition(26, 0, 0, 5, 12, 0);
			} else if ((ty == 16 || ty == 17) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(18, 17, 10, 21, 16, 2);
			} else if ((tx == 9 || tx == 10) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(17, 5, 0, 10, 1, 1);
			} else if ((tx == 6 || tx == 7) && ty == 0 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(15, 2, 13, 7, 25, 0);
			}
			break;
		case 15:
			if ((tx == 6 || tx == 7) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(14, 2, 0, 7, 1, 1);
			} else if ((ty == 17 || ty == 18) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(16, 0, 7, 0, 19, 3);
			}
			break;
		case 16:
			if ((ty == 18 || ty == 19) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(15, 11, 13, 21, 19, 2);
			} else if ((ty == 18 || ty == 19) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(8, 0, 13, 0, 19, 3);
			}
			break;
		case 17:
			if ((ty == 7 || ty == 8 || ty == 9) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(12, 0, 2, 0, 8, 3);
			} else if ((tx == 10 || tx == 11) && ty == 1 && facing == 0) {
				GameCanvas.instance.setPlayerPosition(14, 3, 13, 9, 25, 0);
			}
			break;
		case 18:
			if ((ty == 16 || ty == 17) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(14, 0, 11, 0, 17, 3);
			} else if ((ty == 20 || ty == 21) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(19, 16, 14, 21, 20, 2);
			}
			break;
		case 19:
			if ((ty == 20 || ty == 21) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(18, 0, 15, 0, 21, 3);
			} else if ((tx == 8 || tx == 9) && ty == 15 && facing == 0
					&& Npc.flags[Npc.findIndex("南烟")] > 4) {
				GameCanvas.instance.setPlayerPosition(28, 5, 19, 10, 25, 0);
			}
			break;
		case 20:
			if ((tx == 6 || tx == 7) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 18, 2, 21, 5, 1);
			}
			break;
		case 21:
			if ((tx == 4 || tx == 5 || tx == 6) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 5, 12, 8, 15, 1);
			}
			break;
		case 22:
			if ((tx == 5 || tx == 6 || tx == 7) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 17, 2, 20, 11, 1);
			}
			break;
		case 24:
			if ((tx == 5 || tx == 4) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 0, 0, 5, 5, 1);
			}
			break;
		case 25:
			if ((tx == 13 || tx == 14) && ty == 12 && facing == 1) {
				// While 语蓉's flag is exactly 2 this exit does nothing and the hero stays in map
				// 25; any other value lets the hero leave.
				if (Npc.flags[Npc.findIndex("语蓉")] != 2)
					GameCanvas.instance.setPlayerPosition(9, 2, 0, 7, 6, 1);
			}
			break;
		case 26:
			if ((tx == 5 || tx == 6) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(14, 7, 0, 12, 5, 1);
			}
			break;
		case 27:
			if (tx == 5 && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(13, 4, 4, 9, 10, 1);
			}
			break;
		case 28:
			if ((ty == 7 || ty == 8) && tx == 0 && facing == 2) {
				GameCanvas.instance.setPlayerPosition(29, 16, 2, 21, 8, 2);
			} else if ((tx == 9 || tx == 10 || tx == 11) && ty == 25 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(19, 3, 9, 8, 15, 1);
			}
			break;
		case 29:
			if ((ty == 7 || ty == 8) && tx == 21 && facing == 3) {
				GameCanvas.instance.setPlayerPosition(28, 0, 2, 0, 8, 3);
			}
			break;
		case 30:
			// Exclusive bounds: columns 2 through 8 of row 12 trigger.
			if ((tx > 1 && tx < 9) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 10, 13, 12, 23, 1);
			}
			break;
		case 31:
			if ((tx > 3 && tx < 7) && ty == 12 && facing == 1) {
				GameCanvas.instance.setPlayerPosition(1, 15, 10, 20, 22, 1);
			}
			break;
		default:
			break;
		}
		// Only a roll of exactly 50 can start an encounter.
		int r = GameUtils.randomInRange(1, 100);
		// Cooldown: within 2000 ms of the last fight ending, the method returns before any
		// encounter check.
		if (System.currentTimeMillis() - GameCanvas.instance.fightEndTime < 2000) return;
		// 判断敌人
		if (r == 50) {
			int monsterId = -1;
			// Encounters are suppressed while a dialog is showing, while state is 1, and whenever
			// 鬼王's flag is not 0.
			if (!GameCanvas.instance.dialogVisible 
					&&state !=1
					&& Npc.flags[Npc.findIndex("鬼王")] == 0) {
				// Maps 1–3, 20–27 and 29–31 have no branch here and keep monsterId at -1.
				if (mapId == 4)
					monsterId = GameUtils.randomInRange(0, 3);
				else if (mapId == 5)
					monsterId = GameUtils.randomInRange(4, 7);
				else if (mapId == 6)
					monsterId = 13;
				else if (mapId == 7 || mapId == 8)
					monsterId = GameUtils.randomInRange(12, 15);
				else if (mapId == 9)
					monsterId = 12;
				else if (mapId == 10) {
					// Map 10 first picks one of two id ranges, then an id within it; ids 13–15 are
					// also drawn on maps 7 and 8.
					if (GameUtils.randomInRange(1, 2) == 1)
						monsterId = GameUtils.randomInRange(8, 11);
					else
						monsterId = GameUtils.randomInRange(13, 15);
				} else if (mapId == 11)
					monsterId = 20;
				else if (mapId == 12 || mapId == 13)
					monsterId = GameUtils.randomInRange(24, 27);
				else if (mapId == 14)
					monsterId = 29;
				else if (mapId == 15 || mapId == 16)
					monsterId = GameUtils.randomInRange(16, 19);
				else if (mapId == 17) {
					if (GameUtils.randomInRange(1, 2) == 1)
						monsterId = GameUtils.randomInRange(21, 23);
					else
						monsterId = GameUtils.randomInRange(29, 31);
				} else if (mapId == 18)
					monsterId = GameUtils.randomInRange(18, 31);
				else if (mapId == 19)
					monsterId = 32;
				else if (mapId == 28)
					monsterId = GameUtils.randomInRange(32, 35);
				// A -1 here means the current map has no encounter table, so no fight starts.
				if (monsterId != -1) {
					GameCanvas.instance.startFight(monsterId, -1);
				}
			}
		}
	}
}
