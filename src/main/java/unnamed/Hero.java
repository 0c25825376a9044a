/*
 * The player character turns held keys into one of four facings and map steps, or follows steps
 * built after walkTo. It draws the move-animation track matching its facing. Stats live in an int
 * array indexed like statNames, derived from per-level coefficients in /hero/basevalue.bin plus
 * equipment bonuses. A second array holds the unequipped base values. initStats must run before
 * stats are used; load calls it first, then restores what save wrote to the record stores.
 */
package unnamed;

import com.evvonix.action.AnimationSet;
import com.evvonix.util.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Hero extends MapEntity {
   public int[] stats;
   AnimationSet moveAnim;
   /**
    * Seven item-index slots; -1 marks an empty one, which applyItem rejects.
    */
   public byte[] equipped = new byte[]{-1, -1, -1, -1, -1, -1, -1};
   public byte[] magic;
   public byte[] itemCounts;
   private short[] baseValues;
   // stat indices changed by the bonus pairs of an item
   private final byte[] bonusStats = new byte[]{2, 3, 4, 5, 6, 7, 8, 9, 13};
   public static final String[] statNames = new String[]{"等级", "经验", "生命", "生命上限", "法力", "法力上限", "力量", "体力", "体力上限", "敏捷", "防御", "内力防御", "智力", "幸运", "负重", "攻击", "内力攻击", "金钱", "事件"};
   private int[] baseStats;

   /**
    * Linear search by exact name; returns -1 when nothing matches.
    */
   public static final int indexOfStat(String name) {
      int i = 0;

      while(i < statNames.length && !name.equals(statNames[i])) {
         ++i;
      }

      return i < statNames.length ? i : -1;
   }

   public final void render(Graphics g) {
      // Nothing is drawn while a shop is pending; the screen position is world minus camera, and
      // only states 0 and 1 draw.
      if (!GameCanvas.instance.shopPending) {
         int screenX = this.x - GameCanvas.map.cameraX;
         int screenY = this.y - GameCanvas.map.cameraY;
         switch(this.state) {
         case 0:
         case 1:
            this.moveAnim.drawTrack(this.facing, g, screenX, screenY);
         default:
         }
      }
   }

   public final void update() {
      // Each facing from 0 to 3 is set by either of two key bits, checked in order, so the
      // earliest pair wins when several are held; -1 means no direction.
      int direction = -1;
      if (!GameCanvas.isHeld(2048) && !GameCanvas.isHeld(8)) {
         if (!GameCanvas.isHeld(4096) && !GameCanvas.isHeld(512)) {
            if (!GameCanvas.isHeld(8192) && !GameCanvas.isHeld(32)) {
               if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
                  direction = 3;
               }
            } else {
               direction = 2;
            }
         } else {
            direction = 1;
         }
      } else {
         direction = 0;
      }

      // Key 262144 starts a transition and handling goes on. Key 524288 shows a text and returns
      // early, skipping movement and camera follow, but only while the named NPC's flag is below
      // 2.
      if (GameCanvas.isPressed(262144)) {
         GameCanvas.instance.startTransition(1);
      } else if (GameCanvas.isPressed(524288) && Npc.flags[Npc.findIndex("鬼王")] < 2) {
         GameCanvas.instance.showScrollText("随时按右软键调出此菜单，即可随时获得各种主要物品。在这里你可以迅速恢复体力， 可以迅速加血以继续战斗，如果对练级感觉枯燥无味的话也可在这里迅速提升等级，每 次只需一元即可轻松获得，快看看吧！");
         return;
      }

      switch(this.state) {
      case 0:
         this.animation = this.moveAnim.getTrack(this.facing);
         // Grants 1000 experience and returns before moving or following the camera.
         if (GameCanvas.isPressed(1024)) {
            this.addExp(1000);
            return;
         }

         // Free walking needs script variable 10 to equal 1. The track is restarted every tick
         // with endless looping, and play ignores starts while it is running.
         if (direction > -1 && direction < 4 && GameCanvas.instance.script.variables[10] == 1) {
            this.facing = direction;
            this.moveAnim.startTrack(direction, -1);
            this.tryStep(true);
         }

         this.onTick();
         break;
      case 1:
         this.animation = this.moveAnim.getTrack(this.facing);
         // Reaching the target returns to free control and clears the script's busy flag, yet the
         // step logic below still runs this tick.
         if (this.tileX() == this.targetX && this.tileY() == this.targetY) {
            this.setState(0);
            GameCanvas.instance.script.busy = false;
         }

         if (this.moveIndex >= this.moves.length) {
            this.buildSteps();
         } else {
            this.facing = this.moves[this.moveIndex++];
            this.moveAnim.startTrack(this.facing, -1);
            this.tryStep(false);
         }
      default:
      }

      GameCanvas.map.followTarget();
   }

   public void onTick() {
   }

   public Hero() {
      // Reads a short count followed by that many short coefficients; errors are only printed.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/hero/basevalue.bin"));

      try {
         this.baseValues = new short[in.readShort()];

         for(int i = 0; i < this.baseValues.length; ++i) {
            this.baseValues[i] = in.readShort();
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onPathFound() {
      this.routeIndex = 1;
      this.buildSteps();
      this.setState(1);
   }

   /**
    * State 0 also sets a step size of 4 and loads the move animation only once; every value is
    * then stored.
    */
   private void setState(int newState) {
      switch(newState) {
      case 0:
         this.stepSize = 4;
         if (this.moveAnim == null) {
            this.moveAnim = new AnimationSet("/hero/move.bin");
         }
      default:
         this.state = newState;
      }
   }

   /**
    * Resets stats, items, equipment and spells. Level starts at 1 in both arrays and index 17 at
    * 50. Derived values are then filled and current values refilled.
    */
   protected final void initStats() {
      this.stats = new int[statNames.length];
      this.baseStats = new int[statNames.length];
      this.itemCounts = new byte[Goods.all.length];
      this.equipped = new byte[]{-1, -1, -1, -1, -1, -1, -1};
      this.stats[0] = 1;
      this.baseStats[0] = 1;
      this.stats[17] = 50;
      this.magic = new byte[Magic.magicNames.length];
      this.recalcStats();
      this.setState(0);
   }

   /**
    * Marks each spell whose required level is at or below level; none is ever cleared here.
    */
   private void unlockByLevel(int level) {
      for(int i = 0; i < Magic.levels.length; ++i) {
         if (Magic.levels[i] <= level) {
            this.magic[i] = 1;
         }
      }

   }

   /**
    * Each derived stat is a base plus a coefficient times a driver. Indices 3, 5, 6, 8, 9 and 13
    * scale with level, 15 and 14 with index 6, and 10 with index 9. With coefficients 100 and 20
    * at level 3, index 3 becomes 160.
    */
   private final void computeDerived(int[] values) {
      values[3] = this.baseValues[0] + this.baseValues[1] * values[0];
      values[5] = this.baseValues[2] + this.baseValues[3] * values[0];
      values[6] = this.baseValues[4] + this.baseValues[5] * values[0];
      values[8] = this.baseValues[6] + this.baseValues[7] * values[0];
      values[9] = this.baseValues[8] + this.baseValues[9] * values[0];
      values[13] = this.baseValues[10] + this.baseValues[11] * values[0];
      values[15] = this.baseValues[12] + this.baseValues[13] * values[6];
      values[14] = this.baseValues[14] + this.baseValues[15] * values[6];
      values[10] = this.baseValues[16] + this.baseValues[17] * values[9];
   }

   /**
    * Base stats are computed before equipment because percentage bonuses read them; clamping with
    * refill then tops current values up to their maxima.
    */
   public final void recalcStats() {
      this.computeDerived(this.stats);
      this.computeDerived(this.baseStats);

      for(int i = 0; i < this.equipped.length; ++i) {
         int item = this.equipped[i];
         this.applyItem(item, true);
      }

      this.clampStats(true, this.stats);
      this.clampStats(true, this.baseStats);
      this.unlockByLevel(this.stats[0]);
   }

   public final void refreshFromBase() {
      this.baseStats[0] = this.stats[0];
      this.computeDerived(this.baseStats);
      this.clampStats(true, this.baseStats);
   }

   private final void clampStats(boolean refill, int[] values) {
      // Recomputed after bonuses so equipment raising index 6 or 9 also lifts 15, 14 and 10.
      // Refill sets 2, 4 and 7 to 3, 5 and 8; otherwise they are only capped.
      values[15] = this.baseValues[12] + this.baseValues[13] * values[6];
      values[14] = this.baseValues[14] + this.baseValues[15] * values[6];
      values[10] = this.baseValues[16] + this.baseValues[17] * values[9];
      if (refill) {
         values[2] = values[3];
         values[4] = values[5];
         values[7] = values[8];
      }

      if (values[2] > values[3]) {
         values[2] = values[3];
      }

      if (values[4] > values[5]) {
         values[4] = values[5];
      }

      if (values[7] > values[8]) {
         values[7] = values[8];
      }

   }

   public static int getCarryLimit() {
      return 50;
   }

   /**
    * Items of type 0 or 1 weigh one unit per ten, rounded up, so 15 of them weigh 2; other items
    * weigh one each.
    */
   private int currentLoad() {
      int load = 0;

      for(int i = 0; i < this.itemCounts.length && i < Goods.all.length; ++i) {
         if (this.itemCounts[i] > 0) {
            int type;
            if ((type = Goods.all[i].type) != 0 && type != 1) {
               load += this.itemCounts[i];
            } else {
               load += (this.itemCounts[i] + 9) / 10;
            }
         }
      }

      return load;
   }

   /**
    * Fails for an index outside Goods.all or a level below the item's stats[20]. Nine (amount,
    * mode) pairs target bonusStats: mode 0 adds the amount, mode 1 adds that percent of the base
    * stat (10 of 200 gives 20), and other modes do nothing. Passing false subtracts instead.
    */
   public final boolean applyItem(int itemIndex, boolean equip) {
      if (itemIndex >= 0 && itemIndex < Goods.all.length) {
         Goods item = Goods.all[itemIndex];
         if (this.stats[0] < item.stats[20]) {
            return false;
         } else {
            for(int i = 0; i < this.bonusStats.length; ++i) {
               short amount = item.stats[i << 1];
               short mode;
               if ((mode = item.stats[(i << 1) + 1]) == 0) {
                  if (equip) {
                     this.stats[this.bonusStats[i]] += amount;
                  } else {
                     this.stats[this.bonusStats[i]] -= amount;
                  }
               } else if (mode == 1) {
                  if (equip) {
                     this.stats[this.bonusStats[i]] += this.baseStats[this.bonusStats[i]] * amount / 100;
                  } else {
                     this.stats[this.bonusStats[i]] -= this.baseStats[this.bonusStats[i]] * amount / 100;
                  }
               }
            }

            this.clampStats(false, this.stats);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Writes the stats as ints, then the item and equipment bytes, in the order load reads them;
    * magic goes to its own store.
    */
   public final void save() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      for(int i = 0; i < this.stats.length; ++i) {
         out.writeInt(this.stats[i]);
      }

      out.write(this.itemCounts);
      out.write(this.equipped);
      GameUtils.saveOrLoadRecord(false, bytes.toByteArray(), "hero");
      GameUtils.saveOrLoadRecord(false, this.magic, "magic");
      Monster.saveKillCounts();
   }

   public final void load() throws Exception {
      // initStats runs first so the arrays have the sizes the saved bytes fill; a missing hero
      // record throws, and magic is replaced only when its record exists.
      this.initStats();
      byte[] data;
      if ((data = GameUtils.saveOrLoadRecord(true, null, "hero")) == null) {
         throw new Exception();
      } else {
         ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytesIn);

         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = in.readInt();
         }

         in.read(this.itemCounts);
         in.read(this.equipped);
         if ((data = GameUtils.saveOrLoadRecord(true, null, "magic")) != null) {
            this.magic = data;
         }

         Monster.loadKillCounts();
      }
   }

   public final void walkTo(int targetX, int targetY) {
      this.startX = this.tileX();
      this.startY = this.tileY();
      this.targetX = targetX;
      this.targetY = targetY;
      GameCanvas.pathFinder.enqueue(this);
   }

   /**
    * Adds the amount only to measure the load, then restores it either way, leaving the inventory
    * unchanged.
    */
   public final boolean canAddWeight(int itemIndex, int amount) {
      this.itemCounts[itemIndex] += amount;
      if (this.currentLoad() > getCarryLimit()) {
         this.itemCounts[itemIndex] -= amount;
         return false;
      } else {
         this.itemCounts[itemIndex] -= amount;
         return true;
      }
   }

   /**
    * Nothing is gained at level 60 or above. Leftover experience carries over: at level 1 with 0,
    * adding 1000 spends 300 and then 500, leaving 200 short of the 700 needed for level 4.
    */
   public final boolean addExp(int exp) {
      if (this.stats[0] >= 60) {
         return false;
      } else {
         this.stats[1] += exp;
         int expQuota = expForLevel(this.stats[0] + 1);
         boolean levelledUp = false;

         while(this.stats[1] >= expQuota) {
            ++this.stats[0];
            this.stats[1] -= expQuota;
            expQuota = expForLevel(this.stats[0] + 1);
            levelledUp = true;
         }

         if (levelledUp) {
            this.recalcStats();
         }

         return levelledUp;
      }
   }

   /**
    * Cost to reach level from the one below is (2 x level - 1) times a bracket factor from 100 to
    * 700; level 25 costs 49 x 200 = 9800, and 60 or more returns Integer.MAX_VALUE.
    */
   public static int expForLevel(int level) {
      int exp = 0;
      if (level <= 10) {
         exp = (level * 2 - 1) * 100;
      } else if (level > 10 && level <= 20) {
         exp = (level * 2 - 1) * 150;
      } else if (level > 20 && level <= 30) {
         exp = (level * 2 - 1) * 200;
      } else if (level > 30 && level <= 40) {
         exp = (level * 2 - 1) * 300;
      } else if (level > 40 && level <= 50) {
         exp = (level * 2 - 1) * 400;
      } else if (level > 50 && level <= 55) {
         exp = (level * 2 - 1) * 500;
      } else if (level > 55 && level <= 59) {
         exp = (level * 2 - 1) * 700;
      } else if (level >= 60) {
         exp = Integer.MAX_VALUE;
      }

      return exp;
   }
}
