/*
 * Loads a spell table from /magic/magic.bin into static parallel arrays indexed by spell number.
 * It then serves name lookup, a one-line Chinese description, lazily loaded icons, and deduction
 * of a spell's two costs from the hero's stats. load must run before the other methods, since each
 * of them reads these arrays. A read error is only printed and leaves the later entries at their
 * defaults.
 */
package unnamed;

import com.evvonix.util.GameUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Magic {
    public static String[] magicNames;
    public static byte[] iconIds;
    public static byte[] animationIds;
    public static byte[] levels;
    public static byte[] modes;
    public static String[] consumeStat1;
    public static short[] consumeAmount1;
    public static String[] consumeStat2;
    public static short[] consumeAmount2;
    public static short[] damage;
    public static byte[] percentFlags;
    public static Image[] icons;

    public static void load() {
        DataInputStream in;
        try {
            byte count;
            // Every array is sized from this leading byte, and icons stay null until icon loads
            // them.
            icons = new Image[count = (in = new DataInputStream("".getClass().getResourceAsStream("/magic/magic.bin"))).readByte()];
            magicNames = new String[count];
            iconIds = new byte[count];
            animationIds = new byte[count];
            levels = new byte[count];
            modes = new byte[count];
            consumeStat1 = new String[count];
            consumeAmount1 = new short[count];
            consumeStat2 = new String[count];
            consumeAmount2 = new short[count];
            damage = new short[count];
            percentFlags = new byte[count];

            // Each record is read in this order: name, icon id, animation id, level, mode, first
            // cost stat name and its short amount, second cost stat and amount, damage short, and
            // flag byte.
            for (int index = 0; index < count; ++index) {
                magicNames[index] = GameUtils.readString(in);
                iconIds[index] = in.readByte();
                animationIds[index] = in.readByte();
                levels[index] = in.readByte();
                modes[index] = in.readByte();
                consumeStat1[index] = GameUtils.readString(in);
                consumeAmount1[index] = in.readShort();
                consumeStat2[index] = GameUtils.readString(in);
                consumeAmount2[index] = in.readShort();
                damage[index] = in.readShort();
                percentFlags[index] = in.readByte();
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that returns the first exact name match, or -1 when there is none.
     */
    public static final int indexOf(String name) {

        for (int index = 0; index < magicNames.length; ++index) {
            if (name.equals(magicNames[index])) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Mode 0 reads as single target and any other mode as group. Flag 0 appends a percent sign and
     * any other flag appends points. A cost whose stat is the literal none (无) is left out, so
     * only real costs are listed.
     */
    public static String describe(int index) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("攻击模式:");
        buffer.append(modes[index] == (byte) 0 ? "单体攻击" : "群体攻击");
        buffer.append("，攻击力:");
        buffer.append(damage[index]);
        buffer.append(percentFlags[index] == (byte) 0 ? "%," : "点,");
        buffer.append("消耗:");
        if (!consumeStat1[index].equals("无")) {
            buffer.append(consumeStat1[index]);
            buffer.append(' ');
            buffer.append(consumeAmount1[index]);
            buffer.append("点");
        }

        if (!consumeStat2[index].equals("无")) {
            buffer.append(consumeStat2[index]);
            buffer.append(' ');
            buffer.append(consumeAmount2[index]);
            buffer.append("点");
        }

        return buffer.toString();
    }

    /**
     * Loads /magic/ plus the icon id on first use and caches the image in icons for later calls.
     */
    public static Image icon(int index) {
        if (icons[index] == null) {
            icons[index] = GameUtils.loadPng((new StringBuffer()).append("/magic/").append(iconIds[index]).toString());
        }

        return icons[index];
    }

    /**
     * Each cost whose stat name Hero.indexOfStat finds is subtracted from GameCanvas.hero.stats
     * and floored at 0, so a stat of 5 with a cost of 8 leaves 0. Names it does not find are
     * skipped.
     */
    public static void consume(int index) {
        int statIndex;
        if ((statIndex = Hero.indexOfStat(consumeStat1[index])) != -1) {
            GameCanvas.hero.stats[statIndex] -= consumeAmount1[index];
            if (GameCanvas.hero.stats[statIndex] < 0) {
                GameCanvas.hero.stats[statIndex] = 0;
            }
        }

        if ((statIndex = Hero.indexOfStat(consumeStat2[index])) != -1) {
            GameCanvas.hero.stats[statIndex] -= consumeAmount2[index];
            if (GameCanvas.hero.stats[statIndex] < 0) {
                GameCanvas.hero.stats[statIndex] = 0;
            }
        }
    }
}
