/*
 * Holds one fighter's stats, position and animation state, and advances it each frame: any
 * non-waiting state plays its track once, and when an attack track ends the fighter returns home,
 * damage is applied and control goes back to the owning FightScreen for the next turn, victory or
 * defeat.
 */
package unnamed;

import com.evvonix.action.AnimationSet;

/** 战斗单位：怪物或主角 */
final class Combatant {
/** 战斗动画 */
AnimationSet animation;
/** 名字 */
String name;
/** 战斗属性，用于状态显示 */
	int hp;
	/** 战斗属性，用于状态显示 */
	int maxHp;
	
	/** 战斗属性，代表攻击力 */
	int power;
	/** 战斗属性，代表防御力 */
	int defence;
	/** 初始Y坐标 */
	int baseY;
	/** 当前Y坐标 */
	int y;
	int baseX;
	int x;
	
	/**
	 * -1 marks the hero and selects the hero branch of update; monsters hold their group id, which
	 * grantRewards uses for rewards.
	 */
	int typeId;
	/**
	 * 0:等待状态
	 * 1:受到攻击
	 * 2:攻击
	 * 3:死亡
	 * 4:魔法攻击
	 */
	int state;
	/**
	 * Cleared by FightScreen before each attack so the one-shot track plays again.
	 */
	boolean finished;
	Combatant attackTarget;
private final FightScreen owner;
	Combatant(FightScreen owner) {
		this.owner = owner;
		finished = false;
	}
	public final void update() {
		if (typeId != -1) {// 普通怪物的处理逻辑(-1为英雄)
			if (state == 0) {
				animation.startTrack(state, -1);
			} else {
				if (!finished) {
					animation.startTrack(state, 1);
					if (animation.isTrackFinished(state)) {
						finished = true;
					}
					// Damage rule: defence above power deals 1, otherwise power minus defence, so
					// equal values deal 0; e.g. power 12 against defence 5 deals 7.
					if (state == 2 && finished) {
						state = 0;
						y = baseY;
						x = baseX;
						attackTarget.state = 0;
						owner.hero.defence = (GameCanvas.debug) ? (GameCanvas.hero.stats[10] * owner.cheatPower) : GameCanvas.hero.stats[10];
						GameCanvas.hero.stats[2] -= (owner.hero.defence > power) ? (1) : (power - owner.hero.defence);
						if (GameCanvas.hero.stats[2] <= 0) {
							owner.onDefeat();
							return;
						}
						owner.advanceTurn();
					}
				}
			}
		} else {//英雄的处理逻辑
			if (state == 0) {
				animation.startTrack(state, -1);
			} else {
				if (!finished) {
					animation.startTrack(state, 1);
					if (animation.isTrackFinished(state)) {
						finished = true;
					}
					if (state == 2 && finished) {
						state = 0;
						y = baseY;
						x = baseX;
						attackTarget.state = 0;
						// Resets the turn index so the monsters' replies start from the first
						// monster.
						owner.nextIndex = 0;
						attackTarget.hp -= ((attackTarget.defence > power) ? 1 : (power - attackTarget.defence));
						if (attackTarget.hp <= 0) {
							owner.grantRewards(attackTarget.typeId);
						}
						if (owner.checkAllDead()) {
							owner.onVictory();
							return;
						}
						owner.advanceTurn();
					}
				}
			}
		}
	}
}
