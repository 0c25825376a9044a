/*
 * Runs one turn-based battle between the hero and a row of monsters as a state machine that update
 * advances and paint draws. The player picks an action in state 0 and a target in state 1; then
 * the hero's Combatant plays a melee attack (state 2) or a spell effect plays (state 4). When that
 * ends, advanceTurn sends each living monster against the hero in turn through Combatant.update,
 * and returns to state 0 after the last one. Kills build up gold, experience and dropped items in
 * fields. onVictory or onDefeat turns these into result lines, frees the animation images and
 * switches to state 5 until a key closes the battle.
 */
package unnamed;

import com.evvonix.action.AnimationSet;
import com.evvonix.util.GameUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Combatant x/y are logical positions that paint projects diagonally, so the hero at logical (160,
 * 192) and the monsters at y 48 appear on opposite sides of the 240x320 screen.
 */
public final class FightScreen {
	/*
	 *  通用的，用于逻辑处理和绘制
	 */
	/** 背景图片 */
	Image backgroundImage;
	/** 主角头像 */
	Image heroImage;
	/** 主角信息显示框 */
	 Image gaugeImage;
	/** 背景图片y坐标 */
	 int backY;

	/** 怪物(怪物可以不固定个数) */
	Combatant[] monsters;
	/** 主角 */
	Combatant hero;

	/** 怪物起始X坐标 */
	int monsterStartX;
	/** 怪物X坐标之间的间隔 */
	int monsterSpacing = 30;
	/** 怪物Y坐标，Y是不变的 */
	int baseY = 48;

	/** 胜利获得的金币 */
	int gold;
	/** 胜利获得的经验 */
	int exp;
	/** 主角头像宽度 */
	int heroWidth;
	/** 生命宽度 */
	int lifeLabelWidth;

	/** 战斗前的魔法数据，升级后用来找出新学会的魔法 */
	public byte[] savedMagic;
	/** 打斗时用到的图 */
	Image[] fightImages;
	/** 打斗菜单 */
	String[] menuItems = { "普通攻击", "系统", "魔法攻击", "背包", "逃跑" };
	/** 打斗菜单动画 */
	AnimationSet fightAnim;
	/** 指向动画 */
	AnimationSet pointAnim;
	/**
	 * Loaded by startMagic and dropped after one play in update's state 4 branch; paint and update
	 * both skip it while it is null.
	 */
	AnimationSet magicAnim;
	/** 获得的物品 数组 */
	byte[] receivedItems = new byte[Goods.statNames.length];
	/** 下一个攻击的怪物索引 */
	int nextIndex;

	/**
	 * Played or stopped in paint according to the sound setting, replaced by the victory tune in
	 * onVictory, and set to null once stopped.
	 */
	MidiPlayer bgm;
	Image bgImage;
	Image bottomImage;
	/** 状态：0选择动作，1选择打击对象，2普通攻击，3敌人攻击，4魔法攻击，5显示结果 */
	int state = 0;
	/** 菜单栏选择 */
	int menuCursor;
	/** 选择的打击对象 */
	int targetIndex;
	/**
	 * Built by onVictory or onDefeat and drawn inside the panel at resultX/resultY in state 5.
	 */
	String[] resultLines;
	int resultX;
	int resultY;
	/**
	 * Passed to GameCanvas.endFight when the result screen is dismissed.
	 */
	boolean won = true;
	int groupId;
	boolean escaped = false;
	/** 作弊时的倍数 */
	int cheatPower = 1;
	/**
	 * True after startMagic, so confirming a target in state 1 starts the spell instead of a melee
	 * strike.
	 */
	boolean isMagicAttack;
	/**
	 * True when the spell's mode is 0, meaning it hits only the chosen target; otherwise it hits
	 * every living monster.
	 */
	boolean magicInstant;
	/**
	 * Row passed to Magic.consume once the spell has resolved.
	 */
	int magicRow;
	int magicX;
	int magicY;

	public FightScreen(int groupId, int monsterCount) {
		this.groupId = groupId;
		// The magic array is copied first because onVictory compares it with the array after
		// addExp to list newly learned spells.
		savedMagic = new byte[GameCanvas.hero.magic.length];
		System.arraycopy(GameCanvas.hero.magic, 0, savedMagic, 0,
				savedMagic.length);
		// A count of -1 asks GameUtils.randomInRange(1, 3) for the number of monsters; every
		// monster gets the same group's stats and animation.
		if (monsterCount == -1) {
			int k = GameUtils.randomInRange(1, 3);
			monsters = new Combatant[k];
		} else {
			monsters = new Combatant[monsterCount];
		}
		fightImages = new Image[5];
		for (int i = 0; i < fightImages.length; i++) {
			fightImages[i] = GameUtils.loadPng(new StringBuffer().append(
					"/fight/").append(i).toString());
		}
		// Centres the row on x 160: with 3 monsters, (3-1)>>1 = 1 gives a start of 130 and
		// positions 130, 160 and 190; with 2 monsters the start stays 160, giving 160 and 190.
		monsterStartX = 160 - ((monsters.length - 1) >> 1) * monsterSpacing;
		for (int i = 0; i < monsters.length; i++) {
			Combatant mon = new Combatant(this);
			mon.name = Monster.names[groupId];
			mon.typeId = groupId;
			String template = new StringBuffer().append("/monster/").append(
					Monster.displayNames[groupId]).toString();
			mon.animation = new AnimationSet(template);
			mon.hp = Monster.hp[groupId];
			mon.maxHp = mon.hp;
			mon.power = Monster.power[groupId];
			mon.defence = Monster.defence[groupId];
			mon.baseX = monsterStartX + (i * monsterSpacing);
			mon.baseY = baseY;
			mon.y = mon.baseY;
			mon.x = mon.baseX;
			monsters[i] = mon;
		}
		hero = new Combatant(this);
		hero.animation = new AnimationSet("/hero/fight.bin");
		hero.baseX = 160;
		// The hero's logical y mirrors the monsters' row: 240 - 48 = 192.
		hero.baseY = 240 - baseY;
		hero.y = hero.baseY;
		hero.x = hero.baseX;
		hero.typeId = -1;
		heroImage = GameUtils.loadPng("/npc/hero.png");
		// The background band follows the map id: below 12, below 19, below 30.
		if (GameCanvas.map.mapId < 12) {
			backgroundImage = GameUtils.loadPng("/fight/back0.png");
		} else if (GameCanvas.map.mapId < 19) {
			backgroundImage = GameUtils.loadPng("/fight/back1.png");
		} else if (GameCanvas.map.mapId < 30) {
			backgroundImage = GameUtils.loadPng("/fight/back2.png");
		}
		heroWidth = heroImage.getWidth() + 2;
		lifeLabelWidth = GameCanvas.font.stringWidth("生命:") + 2;
		backY = 65;
		fightAnim = new AnimationSet("/fight/fight.bin");
		pointAnim = new AnimationSet("/fight/point.bin");
		bgm = new MidiPlayer("fight");
		bottomImage = GameUtils.loadPng("/fight/fb.png");
		bgImage = GameUtils.loadPng("/fight/fh.png");
		gaugeImage = GameUtils.loadPng("/fight/bd.png");

	}

	/**
	 * 绘制对战页面
	 * */
	public final void paint(Graphics g) {
		/** 播放对战时的音乐 */
		if (null != bgm && state != 5) {
			// Music is synced with the sound option every frame except on the result screen, where
			// onVictory or onDefeat controls bgm.
			if (GameCanvas.instance.soundOn) {
				bgm.play();
			} else {
				bgm.stop();
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(bgImage, 0, 0, 0);
		g.drawImage(backgroundImage, 0, backY, 0);
		g.drawImage(bottomImage, 0, 320, 0x24);
		g.setColor(0xffffff);
		// The result screen returns here before any combatant is drawn, because onVictory and
		// onDefeat have already set the hero and monsters to null.
		if (state == 5) {
			GameCanvas.instance.drawPanel(g, resultX, resultY, resultWidth,
					resultHeight);
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);
			for (int i = 0; i < resultLines.length; i++) {
				
				g.drawString(resultLines[i], 120, resultY + 30
						+ GameCanvas.rowHeight * i, g.HCENTER | g.BASELINE);

			}
			return;
		} else {
			g.drawImage(heroImage, 0, -6, 0);
		}

		g.drawImage(gaugeImage, 40, 0, 0);
		g.drawImage(gaugeImage, 40, 16, 0);
		g.setColor(0xFF0000);
		// Bar width scales the hero's stats[2] against stats[3] over 168 pixels, e.g. 50 of 100
		// gives 84; the next bar does the same with stats[4] and stats[5].
		g.fillRect(55, 6, (168 * GameCanvas.hero.stats[2]) / GameCanvas.hero.stats[3], 3);
		g.setColor(0xFF);
		g.fillRect(55, 22, (168 * GameCanvas.hero.stats[4]) / GameCanvas.hero.stats[5], 3);
		for (int i = 0; i < monsters.length; i++) {
			Combatant monster = monsters[i];
			// Projects diagonally with the factor 724/1024 (about 0.707) and arithmetic shifts: a
			// monster at x 160, y 48 gives (724*-112)>>10 = -80, so x1 = 70, and (724*208)>>10 =
			// 147 for y1.
			int x1 = 150 + ((724 * monster.y - 724 * monster.x) >> 10);
			int y1 = 0 + ((724 * monster.y + 724 * monster.x) >> 10);
			monster.animation.drawTrack(monster.state, g, x1, y1);
			// Health bars show only while waiting or being hit: a red fill of 10*hp/maxHp pixels
			// inside an 11x3 frame 40 pixels above the sprite.
			if (monster.state < 2) {
				g.setColor(0xFF);
				g.drawRect(x1, y1 - 40, 11, 3);
				g.setColor(0xFF0000);
				g.fillRect(x1 + 1, y1 - 40 + 1,
						(10 * monster.hp) / monster.maxHp, 2);
			}
		}
		int x = 150 + ((724 * hero.y - 724 * hero.x) >> 10);
		int y = 0 + ((724 * hero.y + 724 * hero.x) >> 10);
		hero.animation.drawTrack(hero.state, g, x, y);
		if (0 == state) {
			fightAnim.drawTrack(menuCursor, g, 120, 160);
			g.setColor(0xffffff);
			g.drawString(menuItems[menuCursor], 120, backY
					+ backgroundImage.getHeight() + 20, g.HCENTER | g.BASELINE);
			int maxHp = GameCanvas.hero.stats[3];
			// Integer 30% of stats[3], e.g. 30 for 100 or 29 for 99; update uses the same
			// threshold to decide whether the heal offer can open.
			int lowHp = (maxHp * 30) / 100;
			if (GameCanvas.hero.stats[2] < lowHp) {
				GameUtils.drawOutlinedString(g, "右软键补血", 120, backY + 15,
						g.HCENTER | g.BASELINE);
			}
			if (healOfferVisible) {
				g.setClip(0, 0, 240, 320);
				int height = dialogLines.length * GameCanvas.rowHeight + 30;
				GameCanvas.instance.drawPanel(g, 0, 320 - height, 240, height);
				g.setColor(0xffffff);
				for (int j = 0; j < dialogLines.length; j++) {
					g.drawString(dialogLines[j], 10,
							320 - height + 8, 0);
				}
				GameCanvas.drawSoftKeys(g, "确定", null);
			}
			return;
		}
		if (1 == state) {
			// The pointer uses the same projection with the target's x shifted by 20, and the
			// target's name and hp are drawn under the background.
			pointAnim.drawTrack(0, g,
					150 + ((724 * monsters[targetIndex].y - 724 * (monsters[targetIndex].x - 20)) >> 10),
					0 + ((724 * monsters[targetIndex].y + 724 * (monsters[targetIndex].x - 20)) >> 10));
			int y1 = backY+backgroundImage.getHeight()+5;
			g.setColor(0xffffff);
			g.drawString(monsters[targetIndex].name+" 生命:"+monsters[targetIndex].hp+"/"+monsters[targetIndex].maxHp, 5, y1, 0);
			return;
		}
		if (state == 4) {
			if (null != magicAnim) {
				// Drawn at the point chosen when the spell started: the target's projected
				// position, or 120,160 for spells that hit every monster.
				magicAnim.drawTrack(0, g, magicX, magicY);
			}
			return;
		}
		if (state == 5) {// 显示战斗结果
			GameCanvas.instance.drawPanel(g, resultX, resultY,
					resultWidth,resultHeight);
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffffff);
			for (int i = 0; i < resultLines.length; i++) {
				
				g.drawString(resultLines[i], 120, resultY + 40 + GameCanvas.rowHeight * i, g.HCENTER | g.BASELINE);

			}
		}
	}

	public final void update() {
		if (state == 5) {// 显示结果页面
			// Only key code 32768 leaves the result screen. It hands the outcome to endFight and
			// stops the music; on map 14, with the listed NPC flags, it adds an NPC when
			// randomInRange(1, 5) gives 2.
			if (GameCanvas.isPressed(32768)) {
				GameCanvas.instance.fightEnded = false;
				GameCanvas.instance.endFight(won);
				if (bgm != null) {
					bgm.stop();
				}
				bgm = null;
				System.gc();
				if (GameCanvas.map.mapId == 14
						&& Npc.flags[Npc.findIndex("丫鬟")] > 0
						&& Npc.flags[Npc.findIndex("南烟")] == 0) {
					if (GameUtils.randomInRange(1, 5) == 2) {
						GameCanvas.addNpc("南烟", 12, 9, 0);
					}
				}
			}
			return;
		}
		// Combatants update before the screen state, and either may end the battle through
		// onVictory or onDefeat, which null the hero and monsters; these null checks let the rest
		// of the frame run after that.
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] != null) {
				monsters[i].update();
			}
		}
		if (hero != null) {
			hero.update();
		}
		if (0 == state) {
			// While the heal offer is open it takes all input. Before smsResult is set, keys
			// 262144 or 32768 send the request with option 14 and key 524288 closes the offer;
			// once a result exists, either confirm key closes it.
			if (healOfferVisible) {
				if (GameCanvas.instance.smsResult != null) {
					if (GameCanvas.isPressed(262144)
							|| GameCanvas.isPressed(32768)) {
						healOfferVisible = false;
					}
				} else {
					if (GameCanvas.isPressed(262144)
							|| GameCanvas.isPressed(32768)) {
						GameCanvas.instance.smsOption = 14;
						GameCanvas.instance.sendSms();
						return;
					}
					if (GameCanvas.isPressed(524288)) {
						healOfferVisible = false;
					}
				}
				return;
			} else {
				int maxHp = GameCanvas.hero.stats[3];
				int lowHp = (maxHp * 30) / 100;
				// Clearing smsResult makes the newly opened offer wait for a fresh result.
				if (GameCanvas.hero.stats[2] < lowHp
						&& GameCanvas.isPressed(524288)) {
					healOfferVisible = true;
					GameCanvas.instance.smsResult = null;
					dialogLines = new String[] { "1元立刻使你血气充盈" };
					return;
				}
			}
			fightAnim.startTrack(menuCursor, -1);
			// Keys 4096 and 2048 cycle through 0, 1 and 2 and are ignored on 3 or 4; keys 16384
			// and 8192 cycle 3, 1 and 4 in opposite directions and are ignored on 0 or 2, so 1 is
			// on both paths. E.g. from 2, key 4096 wraps to 0.
			if (GameCanvas.isPressed(4096)
					&& menuCursor != 3 && menuCursor != 4) {
				menuCursor++;
				if (menuCursor > 2) {
					menuCursor = 0;
				}
			} else if (GameCanvas.isPressed(2048)
					&& menuCursor != 3 && menuCursor != 4) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 2;
				}
			} else if (GameCanvas.isPressed(16384)
					&& menuCursor != 0 && menuCursor != 2) {
				if (menuCursor == 3) {
					menuCursor = 1;
				} else if (menuCursor == 1) {
					menuCursor = 4;
				} else if (menuCursor == 4) {
					menuCursor = 3;
				}
			} else if (GameCanvas
					.isPressed(8192)
					&& menuCursor != 0
					&& menuCursor != 2) {
				if (menuCursor == 4) {
					menuCursor = 1;
				} else if (menuCursor == 1) {
					menuCursor = 3;
				} else if (menuCursor == 3) {
					menuCursor = 4;
				}
			} else if (GameCanvas.isPressed(32768)) {
				// Cursor 0 starts target selection at the first living monster; 1 stops the music
				// and opens the system menu; 2 opens skills and 3 opens the bag, both with code
				// 17.
				if (menuCursor == 0) {
					state = 1;
					isMagicAttack = false;// 普通攻击
					for (int i = 0; i < monsters.length; i++) {
						if (monsters[i].hp > 0) {
							targetIndex = i;
							break;
						}
					}
				} else if (menuCursor == 1) {
					if (bgm != null) {
						bgm.stop();
					}
					GameCanvas.instance.openMenu(true);
				} else if (menuCursor == 2) {
					GameCanvas.instance.openSkills(17);
				} else if (menuCursor == 3) {
					GameCanvas.instance.openBag(17);
				} else if (menuCursor == 4) {
					// Escape succeeds when randomInRange(1, 2) gives 1, and always in debug mode.
					escaped = GameUtils.randomInRange(1, 2) == 1;
					if (GameCanvas.debug) {
						escaped = true;
					}
					GameCanvas.instance
							.showPopup(escaped ? "逃跑成功!" : "逃跑失败!", 1);
				}
			}
			if (menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			} else if (menuCursor == menuItems.length) {
				menuCursor = 0;
			}
		} else if (1 == state) {
			pointAnim.startTrack(0, -1);
			// Keys 4096 and 2048 move to the next living monster, 524288 returns to the menu, and
			// 32768 commits only while the target still has hp.
			if (GameCanvas.isPressed(4096)) {
				cycleTarget(1);
			} else if (GameCanvas.isPressed(2048)) {
				cycleTarget(-1);
			} else if (GameCanvas.isPressed(524288)) {
				state = 0;
			} else if (GameCanvas.isPressed(32768)
					&& monsters[targetIndex].hp > 0) {
				// Both finished flags are cleared so each one-shot track replays; the target
				// enters its hit state.
				hero.finished = false;
				hero.attackTarget = monsters[targetIndex];
				monsters[targetIndex].state = 1;
				monsters[targetIndex].finished = false;
				if (isMagicAttack) {// 魔法攻击单个敌人
					hero.state = 4;
					// The spell effect is placed at the target's projected position, and state 4
					// resolves the damage when the effect ends.
					magicX = 150 + ((724 * monsters[targetIndex].y - 724 * monsters[targetIndex].x) >> 10);
					magicY = 0 + ((724 * monsters[targetIndex].y + 724 * monsters[targetIndex].x) >> 10);
					hero.x = monsters[targetIndex].baseX;
					state = 4;
					System.out.println(hero.power);
					System.out.println(hero.power);
				} else {
					hero.state = 2;
					// Melee power is stats[15], multiplied by cheatPower in debug mode; the hero
					// moves to 20 below the target, and Combatant.update deals the damage when the
					// track finishes.
					hero.power = GameCanvas.hero.stats[15] * (GameCanvas.debug ? cheatPower : 1);
					state = 2;
					hero.x = monsters[targetIndex].baseX;
					hero.y = monsters[targetIndex].baseY + 20;
				}
			}
			if (targetIndex < 0) {
				targetIndex = monsters.length - 1;
			} else if (targetIndex == monsters.length) {
				targetIndex = 0;
			}
		} else if (state == 4) {// 魔法攻击
			// Plays the effect once, releases its cached image, brings the hero home and applies
			// damage, where defence above power deals 0 instead of the melee minimum of 1. Each
			// kill grants rewards before Magic.consume and the victory check.
			if (null != magicAnim) {
				magicAnim.startTrack(0, 1);
				if (magicAnim.isTrackFinished(0)) {
					AnimationSet.imageCache.remove(magicAnim.resourcePath);
					magicAnim = null;
					hero.y = hero.baseY;
					hero.x = hero.baseX;
					if (magicInstant) {// 只攻击一个
						hero.attackTarget.state = 0;
						hero.attackTarget.hp -= hero.attackTarget.defence > hero.power ? 0
								: hero.power - hero.attackTarget.defence;
						if (hero.attackTarget.hp <= 0) {
							grantRewards(hero.attackTarget.typeId);
						}
					} else {// 攻击所有怪物
						for (int i = 0; i < monsters.length; i++) {
							if (monsters[i].hp <= 0) {
								continue;// 已经死去的怪物不再受攻击
							}
							monsters[i].hp -= monsters[i].defence > hero.power ? 0
									: hero.power - monsters[i].defence;
							if (monsters[i].hp <= 0) {
								grantRewards(monsters[i].typeId);
							}
						}
					}
					nextIndex = 0;
					Magic.consume(magicRow);
					if (checkAllDead()) {
						onVictory();
						return;
					}
					nextIndex = 0;
					advanceTurn();
				}
			}
		}
	}
	/** 切换目标 */
	private void cycleTarget(int dir) {
		// Wraps around and recurses past monsters with hp of 0 or less, so it needs at least one
		// living monster to stop; e.g. with 3 monsters, index 2 and dir +1 gives 0.
		targetIndex += dir;
		if (targetIndex < 0) {
			targetIndex = monsters.length - 1;
		} else if (targetIndex >= monsters.length) {
			targetIndex = 0;
		}
		if (monsters[targetIndex].hp <= 0) {
			cycleTarget(dir);
		}
	}
	/** 让下一个活着的怪物攻击主角 */
	public final void advanceTurn() {
		// Past the last monster the round ends and the menu returns. Combatant.update calls this
		// again after each attack, so living monsters strike one after another and dead ones are
		// skipped by recursion.
		if (nextIndex >= monsters.length) {
			state = 0;
			return;
		}
		if (monsters[nextIndex].hp <= 0) {
			nextIndex++;
			advanceTurn();
			return;
			// 已经死去的怪物不再攻击
		}
		// The attacker moves to just above the hero, and the hero stays in its hit state until the
		// attack ends.
		monsters[nextIndex].y = hero.baseY - 20;
		monsters[nextIndex].x = hero.baseX;
		monsters[nextIndex].state = 2;
		monsters[nextIndex].attackTarget = hero;
		monsters[nextIndex].finished = false;
		hero.finished = false;
		hero.state = 1;
		nextIndex++;
	}
	/** 检查所有怪物死完了么？ */
	public final boolean checkAllDead() {
		// Dead monsters are given hp 0 and the death state 3; the result is true only when no
		// monster has hp above 0.
		boolean allDead = true;
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].hp <= 0) {
				monsters[i].state = 3;
				monsters[i].hp = 0;
			} else {
				allDead = false;
			}
		}
		return allDead;// 全都死了就返回真值
	}
	/** 开始敌人攻击英雄 */
	public final void startEnemyTurn() {
		// Begins a monster round from the first monster, with the screen in state 3.
		state = 3;
		nextIndex = 0;
		advanceTurn();
	}
	/** 开始魔法攻击 */
	public final void startMagic(int idx) {
		// Spell power is Magic.damage[idx] percent of stats[15], e.g. 150 and 20 give 30. Mode 0
		// goes to target selection; any other mode goes straight to state 4 with the effect at
		// 120,160.
		magicRow = idx;
		magicAnim = new AnimationSet("/magic/" + Magic.animationIds[idx]);
		isMagicAttack = true;
		magicInstant = Magic.modes[idx] == 0;
		hero.power = Magic.damage[idx] * GameCanvas.hero.stats[15] / 100;
		if (magicInstant) {
			state = 1;
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].hp > 0) {
					targetIndex = i;
					break;
				}
			}
		} else {
			state = 4;
			magicX = 120;
			magicY = 160;
		}
	}
	/** 打死怪物后取得奖励 */
	public final void grantRewards(int monsterIndex) {
		// Rolls drops by tiers of four ids: ids below 4 roll only for 5 gold, and later tiers add
		// an item roll and mostly give 10 gold. An item from pickRandomReward counts only when it
		// falls inside receivedItems.
		Monster.killCounts[monsterIndex]++;
		int index = 0;
		// monsterIndex is reused below for item and NPC indexes, so the killed id is kept here for
		// the quest drops and experience.
		final int killedIndex = monsterIndex;
		if (monsterIndex < 4) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 5;
			}
		} else if (monsterIndex < 8) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 5;
			}
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				index = Goods.pickRandomReward(5);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
		} else if (monsterIndex < 12) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				index = Goods.pickRandomReward(10);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
		} else if (monsterIndex < 16) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 15);
			if (index == 1) {
				index = Goods.pickRandomReward(5);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
		} else if (monsterIndex < 20) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 15);
			if (index == 1) {
				index = Goods.pickRandomReward(20);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
		} else if (monsterIndex < 24) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 15);
			if (index == 1) {
				index = Goods.pickRandomReward(15);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
			// This tier also drops the named item when randomInRange(1, 5) gives 2, if Goods finds
			// it.
			index = GameUtils.randomInRange(1, 5);
			if (index == 2) {// 出现蛇肉
				monsterIndex = Goods.indexOf("蛇肉");
				if (monsterIndex != -1) {
					receivedItems[monsterIndex]++;
				}
			}
		} else if (monsterIndex < 28) {
			index = GameUtils.randomInRange(1, 20);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 20);
			if (index == 1) {
				index = Goods.pickRandomReward(25);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
			index = GameUtils.randomInRange(1, 5);
			// Adds the item once, only with the NPC flag at 2 and only if neither this battle's
			// drops nor the inventory hold it.
			monsterIndex = Npc.findIndex("土地");
			if (monsterIndex != -1
					&& index == 1
					&& Npc.flags[monsterIndex] == 2) {
				monsterIndex = Goods.indexOf("绿色珍珠");
				if (monsterIndex != -1 && receivedItems[monsterIndex] == 0
						&& GameCanvas.hero.itemCounts[monsterIndex] == 0) {
					receivedItems[monsterIndex]++;
				}
			}
		} else if (monsterIndex < 32) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				index = Goods.pickRandomReward(30);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
		} else if (monsterIndex < 36) {
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				gold = gold + 10;
			}
			index = GameUtils.randomInRange(1, 10);
			if (index == 1) {
				index = Goods.pickRandomReward(35);
				if (index < receivedItems.length) {
					receivedItems[index]++;
				}
			}
		}
		// Quest drops tied to specific ids and NPC flags set the count to exactly 1 under their
		// inventory conditions.
		if (killedIndex == 12 && Npc.flags[Npc.findIndex("语蓉")] == 1) {
			monsterIndex = Goods.indexOf("避火珠");
			if (monsterIndex != -1 && GameUtils.randomInRange(1, 5) == 2
					&& GameCanvas.hero.itemCounts[monsterIndex] == 0
					&& receivedItems[monsterIndex] == 0) {
				receivedItems[monsterIndex] = 1;
			}
		}
		if (killedIndex == 32 && Npc.flags[Npc.findIndex("乞丐")] == 5) {
			monsterIndex = Goods.indexOf("天书");
			if (monsterIndex != -1
					&& GameUtils.randomInRange(1, 5) == 1
					&& GameCanvas.hero.itemCounts[monsterIndex] == 3) {
				receivedItems[monsterIndex] = 1;
			}
		}
		// Full experience when id + 1 is at least stats[0]; otherwise each step of difference
		// removes a quarter, e.g. stats[0] 5 and id 2 give exp*2/4, and a gap of 4 gives 0.
		if (killedIndex + 1 >= GameCanvas.hero.stats[0]) {
			exp += Monster.exp[killedIndex];
		} else {
			index = GameCanvas.hero.stats[0] - (killedIndex + 1);
			index = Math.abs(index);
			if (index <= 4) {
				exp += (Monster.exp[killedIndex] * (4 - index)) / 4;
			}
		}
	}
	/** 打不过怪物时显示失败结果并释放战斗资源 */
	public final void onDefeat() {
		// Builds one result line, sizes a centred panel (widest line plus 30), then frees every
		// combatant and menu animation from AnimationSet.imageCache.
		GameCanvas.hero.stats[2] = 0;
		if (bgm != null) {
			bgm.stop();
		}
		bgm = null;
		won = false;
		resultLines = new String[] { "失败" };
		for (int j = 0; j < resultLines.length; j++) {
			int currentWidth = GameCanvas.font.stringWidth(resultLines[j]);
			if (currentWidth > resultWidth) {
				resultWidth = currentWidth;
			}
		}
		resultWidth = resultWidth + 30;
		resultX = (240 - resultWidth) >> 1;
		resultHeight = resultLines.length * GameCanvas.rowHeight + 20;
		resultY = (320 - resultHeight) >> 1;
		state = 5;
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] != null) {
				AnimationSet.imageCache.remove(monsters[i].animation.resourcePath);
				monsters[i] = null;
			}
		}
		AnimationSet.imageCache.remove(hero.animation.resourcePath);
		hero = null;
		AnimationSet.imageCache.remove(fightAnim.resourcePath);
		fightAnim = null;
		AnimationSet.imageCache.remove(pointAnim.resourcePath);
		pointAnim = null;
		System.gc();
	}
	/** 战斗胜利后的操作 */
	public final void onVictory() {
		won = true;
		if (bgm != null) {
			bgm.stop();
		}
		bgm = null;
		// The victory tune replaces the battle music; addExp's return value decides whether spell
		// and level-up lines are added.
		bgm = new MidiPlayer("vec", 1);
		bgm.play();
		Vector vec = new Vector();
		vec.addElement("胜利!");
		boolean upgraded = false;
		if (exp != 0) {
			vec.addElement(new StringBuffer().append("经验:").append(exp)
					.toString());
			upgraded = GameCanvas.hero.addExp(exp);
		}
		if (gold != 0) {
			vec.addElement(new StringBuffer().append("金钱:").append(gold)
					.toString());
			GameCanvas.hero.stats[17] += gold;
		}
		for (int i = 0; i < receivedItems.length; i++) {
			if (receivedItems[i] != 0) {
				int actual = 0;
				// Items go in one at a time until canAddWeight refuses, and the line shows how
				// many fit, e.g. 3 received with room for 1 gives X1.
				for (actual = 0; actual < receivedItems[i]; actual++) {
					if (!GameCanvas.hero.canAddWeight(i, 1)) {
						break;
					}
					GameCanvas.hero.itemCounts[i]++;
				}
				vec.addElement(new StringBuffer().append(Goods.all[i].name)
						.append("X").append(actual).toString());
			}
		}
		if (upgraded) {
			for (int i = 0; i < savedMagic.length; i++) {
				// An entry that differs from the constructor's snapshot is listed as a newly
				// learned spell.
				if (savedMagic[i] != GameCanvas.hero.magic[i]) {
					vec.addElement(Magic.magicNames[i]);
				}
			}
			vec.addElement("升级了!");
		}
		resultLines = new String[vec.size()];
		vec.copyInto(resultLines);
		// Width grows from the field's current value; the widest line plus 20 is centred, e.g. 80
		// gives 100 and resultX 70.
		for (int i = 0; i < resultLines.length; i++) {
			int width = GameCanvas.font.stringWidth(resultLines[i]);
			if (width > resultWidth) {
				resultWidth = width;
			}
		}
		resultWidth = resultWidth + 20;
		resultX = (240 - resultWidth) >> 1;
		resultHeight = resultLines.length * GameCanvas.rowHeight + 20;
		resultY = (320 - resultHeight) >> 1;
		state = 5;
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] != null) {
				AnimationSet.imageCache.remove(monsters[i].animation.resourcePath);
				monsters[i] = null;
			}
		}
		AnimationSet.imageCache.remove(hero.animation.resourcePath);
		hero = null;
		AnimationSet.imageCache.remove(fightAnim.resourcePath);
		fightAnim = null;
		AnimationSet.imageCache.remove(pointAnim.resourcePath);
		pointAnim = null;
		System.gc();
	}

	/**
	 * Starts at 0 and is grown by onVictory or onDefeat.
	 */
	int resultWidth = 0;
	int resultHeight;
	/**
	 * While true in state 0, update handles only the offer's keys and paint draws dialogLines over
	 * the menu.
	 */
	boolean healOfferVisible = false;
	public String[] dialogLines;
}
