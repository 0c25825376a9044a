/*
 * Runs a whole MIDP game on one full-screen 240x320 canvas. A loop thread in run latches the keys
 * once per frame and lets a popup, toast or animation overlay take the input first. Otherwise it
 * dispatches on the integer state to that screen's update method, repaints synchronously and
 * sleeps out the rest of a 50 ms frame. paint switches on the same state to the matching draw
 * method, then stacks the popup, toast and overlay on top. Key events arrive on the UI thread and
 * are merged into static bit masks under the class lock. Map loading and paid text messages run on
 * short-lived worker threads that write results into fields the loop and paint read.
 */
package unnamed;

import com.evvonix.action.AnimationSet;
import com.evvonix.sms.SmsSender;
import com.evvonix.util.GameUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable {
    /**
     * Created in init. Each paid option goes through its send(code, sequence, flag) call, and
     * every such call in this class runs on a new worker thread, so the game loop does not wait on
     * it.
     */
    SmsSender sms;
    /**
     * Published by init. resetWorld reaches the script runner through it, and static helpers rely
     * on the single live canvas.
     */
    public static GameCanvas instance;
    /**
     * Counts frames that actually ran game logic; paused frames and frames skipped while a paint
     * is in progress are not counted.
     */
    public static long frameCount;
    public static boolean debug = false;
    /**
     * Every object on the current map, hero included. run re-sorts it by y each frame, and paint
     * draws it in list order.
     */
    public static Vector sprites = new Vector();
    public boolean quit = false;
    /**
     * Handshake with the loop: paint clears it on entry and sets it on exit, and run does no game
     * logic while it is false.
     */
    public boolean paintDone = true;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
    /**
     * Line pitch used by every text layout in this class: the font height plus two pixels of
     * spacing.
     */
    public static final int rowHeight = font.getHeight() + 2;
    /**
     * Live key masks, written by keyPressed and keyReleased on the UI thread and guarded by the
     * GameCanvas class lock.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * Per-frame snapshot taken by latchKeys. isPressed and isHeld read only this copy, so every
     * check within one frame sees the same keys.
     */
    private static int frameHeld = 0;
    private static int framePressed = 0;
    /**
     * Selects which raw key-code table mapKey uses and on which side drawSoftKeys places the two
     * labels. Layouts 0 and 2 share one table; layout 1 uses the other and mirrors the labels.
     */
    public static int keyLayout = 2;
    public boolean musicOn = true;
    public boolean soundOn = true;
    public static int titleY = 20;
    AnimationSet logo;
    public static Hero hero;
    protected static TileMap map;
    protected static PathFinder pathFinder;
    ScriptRunner script;
    /**
     * Current screen. run and paint both switch on it: 0 logo, 1 title, 2 main menu, 3 map, 4
     * pause menu, 5 settings, 6 text pages, 8 loading, 9 status, 10 scrolling credits, 11 timed
     * message, 12 bag, 13 equipment, 14 shop, 15 selling, 16 skills, 17 fight, 18 ending. States
     * 19 and 20 are only drawn, never updated.
     */
    public int state = 0;
    /**
     * Loading-bar step from 0 to 10. resetWorld raises it as it works, and drawLoading turns each
     * step into 10 pixels of bar.
     */
    public int loadProgress = 0;
    /**
     * Polled by updateLoading. When it becomes true the flag is reset, the map is entered and the
     * map-init script runs.
     */
    public boolean loadFinished = false;
    String loadingTip = "";
    AnimationSet loadingAnim;
    public String errorText;
    boolean inGame;
    int menuIndex;
    /**
     * The state that was active when openMenu ran. The menu's continue entry uses it to go
     * straight back into a fight.
     */
    int previousState = 0;
    String[] menuItems;
    private int menuTop;
    boolean menuMoved = false;
    /**
     * Index of the first of the two dialog lines currently shown; updateDialog advances it in
     * steps of two.
     */
    int dialogLine = 0;
    String[] dialogText;
    boolean dialogVisible;
    Image dialogPortrait;
    /**
     * Top edge of the dialog panel, fixed at 270 by showDialog. That leaves a 50-pixel strip at
     * the bottom for the text.
     */
    int dialogTop;
    /**
     * When set, finishing the text leaves dialogVisible true, so the panel stays until closeDialog
     * is called.
     */
    boolean dialogKeepOpen = false;
    private boolean newGame;
    /**
     * Guards the menu against starting a second loader thread; resetWorld clears it once the map
     * is ready.
     */
    private boolean loading = false;
    /**
     * Working copies edited on the settings screen. They reach musicOn and soundOn only when the
     * player confirms.
     */
    private boolean musicSetting;
    private boolean soundSetting;
    private boolean musicSelected;
    /**
     * Public static loop index of the sprite currently being drawn or updated. It is a field
     * rather than a local, so code running inside those calls can read it.
     */
    public static int spriteIndex = 0;
    /**
     * Selects which half of the darkness mask image is drawn; paint toggles it every third frame.
     */
    boolean maskFlip;
    Image maskImage;
    int maskTimer;
    /**
     * Gift choices. Their order matches reward cases 0 to 3 of the message threads, because the
     * chosen index becomes smsOption directly.
     */
    String[] giftOptions = new String[]{"获得回魂丹3个", "自动升一级", "获得300游戏币", "获得大法瓶3个"};
    /**
     * Revive choices. Index i becomes smsOption 4 + i, which selects reward cases 4 to 7.
     */
    String[] reviveOptions = new String[]{"立刻复活并满血1元", "复活并得300钱2元", "复活并升一级2元", "复活赠送3个大法瓶2元"};
    /**
     * Null while a paid panel shows its choices. A worker thread sets it to the success or failure
     * text, and the panels then show that text instead.
     */
    String smsResult = null;
    int optionIndex = 0;
    int[] optionLineStarts = new int[4];
    boolean reviveVisible = false;
    public FightScreen fight;
    Image slotImage;
    Image cursorImage;
    Image equipFigure;
    int figureX;
    int figureY;
    int gridX;
    int gridY;
    /**
     * Visible grid rows in the bag and skill screens. Each row holds five cells on a 22-pixel
     * pitch.
     */
    int gridRows = 3;
    int gridHeight;
    /**
     * First grid row drawn. The input handlers recompute it after every key so the cursor row
     * stays visible.
     */
    int scrollRow = 0;
    /**
     * slotCount is the grid capacity. itemCount is how many slots addBagItem has filled so far and
     * is the next free index.
     */
    int slotCount;
    int itemCount;
    /**
     * Linear slot index in the five-column grid: row = cursor / 5 and column = cursor % 5.
     */
    int cursor;
    /**
     * State to return to when the bag closes. A value of 17 also makes item use hand the turn back
     * to the fight.
     */
    int bagReturnState;
    int infoY = 20;
    int infoX;
    /**
     * Bag slots, each packing a goods id in the high 16 bits and a quantity in the low 16 bits. A
     * zero quantity marks an empty slot. The skill screen reuses the array for magic ids, with -1
     * as empty.
     */
    int[] slots;
    String[][] slotInfo;
    /**
     * Stat indices passed to Goods.describeStats. The bag, equipment, shop and sell screens each
     * install their own list.
     */
    int[] statFilter;
    /**
     * Maps the five equipment positions drawn on the figure to indices into hero.equipped.
     */
    int[] equipSlots = new int[]{0, 6, 2, 3, 5};
    /**
     * Pairs of x, y offsets from the figure's corner, one pair per equipment position. Position p
     * uses entries 2p and 2p + 1; for example position 1 sits at (40, 8).
     */
    int[] equipOffsets = new int[]{21, 4, 40, 8, 20, 23, 9, 43, 39, 80};
    boolean equipFocus = false;
    int equipIndex;
    String[][] equipInfo;
    /**
     * Free bag slot found when unequipping is first requested, kept so the confirmed popup can
     * place the item there.
     */
    private int freeSlot;
    private String popupText;
    private int popupWidth;
    private int popupHeight;
    private boolean popupVisible = false;
    /**
     * Number of popup rows: 1 for a plain message closed by confirm, 2 for a yes/no question.
     */
    private int popupType;
    /**
     * Starts true in showPopup and is flipped by the left or right key. A type-2 popup performs
     * its action only when this is true at confirm time.
     */
    private boolean popupConfirm;
    private String[] hintLines;
    private int hintHeight;
    private int hintTop;
    private boolean hintVisible;
    /**
     * Shows the paid offer panel over the skill screen after a spell could not be afforded.
     */
    boolean skillOfferVisible = false;
    /**
     * Set when a fight ends because the party escaped. endFight then skips the group-36 fight
     * script.
     */
    boolean fightEnded = false;
    boolean shopPending = false;
    public int returnState;
    public String pageTitle;
    public int pauseIndex;
    private String[] pauseItems = new String[]{"状态", "装备", "技能", "背包", "任务", "存档"};
    int nextLevelExp;
    /**
     * Set by the skill screen when a spell's cost is not met. Closing the resulting message popup
     * then opens the paid offer; shortageType says which cost was short (0 first, 1 second).
     */
    boolean costShortage = false;
    int shortageType = 0;
    String[] offerLines;
    private boolean saving;
    private boolean saved = false;
    /**
     * Frames the save-success box has been visible; the pause handler hides the box once this
     * passes 20.
     */
    int savedTimer;
    boolean paused = false;
    /**
     * False while the screen bars are moving. The map is then neither updated nor overlaid, only
     * drawn under the bars.
     */
    private boolean fadeDone = false;
    private boolean fadingIn;
    /**
     * Height in pixels of each black bar, top and bottom. At 160 the two bars meet and cover the
     * 320-pixel screen.
     */
    private int fadeHeight;
    /**
     * What happens when a fade-out completes: 1 opens the pause menu, 2 opens the main menu, 3
     * loads the map in spawnInfo.
     */
    protected int fadeAction;
    /**
     * True when loading comes from a map change. resetWorld then keeps the hero's current stats
     * instead of starting fresh or reading the save.
     */
    public boolean warping = false;
    public MidiPlayer music;
    /**
     * -1 hides the map name. Otherwise it holds the time the map became ready, and the name shows
     * for 5 seconds after that.
     */
    long mapNameTime = -1L;
    String[] pageLines;
    int pageIndex = 0;
    int pageCount;
    MapObject[] sortBuffer;
    /**
     * Stat indices listed on the status screen, in order. Entries 1, 2 and 4 get a "/maximum"
     * suffix.
     */
    protected byte[] shownStats = new byte[]{0, 1, 2, 4, 6, 9, 10, 15, 17};
    public boolean skippable;
    /**
     * Top y of the credits text. It decreases by one per frame until it passes scrollEnd.
     */
    public int scrollY;
    public int scrollEnd;
    Image endingImage;
    Image endingBackground;
    int endingY;
    long messageTime;
    /**
     * Where the next load puts the player: {map id, camera x in pixels, camera y in pixels, hero
     * tile x, hero tile y, facing}.
     */
    protected int[] spawnInfo = new int[]{3, 192, 128, 17, 10, 2};
    private Image cornerImage;
    AnimationSet overlayAnim;
    /**
     * 0 clears the screen before the overlay animation is drawn; any other value draws it over the
     * current screen.
     */
    int overlayMode = 1;
    int overlayTrack;
    /**
     * Loop argument for the overlay track. -1 keeps it up until a key is held; any other value
     * ends it when the track finishes.
     */
    int overlayLoop;
    boolean overlayVisible = false;
    long fightEndTime = 0L;
    /**
     * Shared text buffer. It holds the scrolling story lines first, then the wrapped gift or
     * revive options shown in the option panel.
     */
    String[] optionLines;
    /**
     * Baseline y of the first story line. Each paint moves it up by one pixel.
     */
    int storyY = 0;
    int storyX = 20;
    int storyTop = 20;
    int storyWidth = 200;
    int storyHeight = 280;
    boolean storyVisible = false;
    boolean giftVisible = false;
    int optionPanelHeight;
    /**
     * One number drives both sides of a purchase: the message code sent is smsOption + 101, and on
     * success the same value picks the reward case.
     */
    int smsOption;
    boolean hintOfferVisible = false;
    public boolean savePromptVisible;
    public boolean smsSent;
    /**
     * Keeps the multi-message loop of the save offer going. Pressing back while it runs clears it,
     * and the loop stops before its next send.
     */
    public boolean smsSending;
    /**
     * Save-offer screen: 0 choose an option, 1 sending, 2 result.
     */
    public int savePromptStep = 0;
    String[] savePromptLines;
    int savePromptX;
    int savePromptY;
    int savePromptHeight;
    /**
     * 0 chooses a single paid save (code 109). 1 chooses the repeated code-110 messages that
     * unlock saving without further prompts.
     */
    int savePromptChoice;
    Image selectImage;
    /**
     * requiredSmsCount comes from the sender for code 110. sentSmsCount is how many of those
     * messages have succeeded and is persisted in the "smscount" record.
     */
    int requiredSmsCount;
    int sentSmsCount;

    /**
     * Sets up the canvas in a fixed order. First the message sender and purchase counters, then
     * the saved sound flags and the corner image drawPanel needs, then the starting state and the
     * static instance. Only then does the loop thread start. The goods, monster, NPC, task and
     * magic tables, the script runner and the path finder load after that, while state is still 0
     * or 1.
     */
    protected final void init(int startState) {
        sms = new SmsSender(GameMIDlet.instance, "/game.png");
        requiredSmsCount = sms.getSendCount(110);
        byte[] data;
        // Only the first byte of the "smscount" record counts. A missing or empty record leaves
        // the count at zero.
        if ((data = GameUtils.saveOrLoadRecord(true, null, "smscount")) != null && data.length > 0) {
            sentSmsCount = data[0];
        }
        loadSound();
        cornerImage = GameUtils.loadPng("/other/angle");
        this.state = startState;
        instance = this;
        // Starting in state 1 skips the logo; any other value loads the logo animation and forces
        // state 0.
        if (startState == 1) {
            enterTitle();
        } else {
            loadLogo();
        }
        // From here the loop runs concurrently with the table loading below.
        new Thread(this).start();
        Goods.loadAll();
        Monster.loadTemplates();
        Npc.loadData();
        TaskManager.load();
        Magic.load();
        script = new ScriptRunner(this);
        pathFinder = new PathFinder();
        pathFinder.start();
    }

    private void loadLogo() {
        logo = new AnimationSet("/logo.bin");
        state = 0;
    }

    public void enterTitle() {
        state = 1;
    }

    /**
     * Removes the logo's images from the shared AnimationSet cache, keyed by its resource path,
     * and drops the reference so the memory can be collected before the menu.
     */
    private void finishLogo() {
        enterTitle();
        AnimationSet.imageCache.remove(logo.resourcePath);
        logo = null;
        System.gc();
    }

    /**
     * Draws the two soft-key labels on the bottom row. Each label may be a String, an Image or
     * null; other types are ignored. Under layout 1 the left argument is drawn at the right edge
     * and the right argument at the left edge; other layouts place them naturally.
     */
    protected static void drawSoftKeys(Graphics graphics, Object left, Object right) {
        graphics.setClip(0, 0, 240, 320);
        // Layout 1 mirrors the placement, the same layout under which mapKey reads a different
        // code table.
        if (keyLayout == 1) {
            if (left != null) {
                if (left instanceof String) {
                    String string = left.toString();
                    // Right-aligned against x = 231: a 30-pixel-wide label starts at x = 201.
                    // Anchor 0 acts as top-left in MIDP, so y = 320 - rowHeight puts the text in
                    // the last row.
                    graphics.drawString(string, 231 - font.stringWidth(string), 320 - rowHeight, 0);
                } else if (left instanceof Image) {
                    Image image = (Image) left;
                    graphics.drawImage(image, 231 - image.getWidth(), 320 - image.getHeight(), 0);
                }
            }

            if (right != null) {
                if (right instanceof String) {
                    graphics.drawString(right.toString(), 9, 320 - rowHeight, 0);
                } else if (right instanceof Image) {
                    Image image = (Image) right;
                    graphics.drawImage(image, 9, 320 - image.getHeight(), 0);
                }
            }
        } else {
            if (right != null) {
                if (right instanceof String) {
                    String string = right.toString();
                    graphics.drawString(string, 231 - font.stringWidth(string), 320 - rowHeight, 0);
                } else if (right instanceof Image) {
                    Image image = (Image) right;
                    graphics.drawImage(image, 231 - image.getWidth(), 320 - image.getHeight(), 0);
                }
            }

            if (left != null) {
                if (left instanceof String) {
                    graphics.drawString(left.toString(), 9, 320 - rowHeight, 0);
                } else if (left instanceof Image) {
                    Image image = (Image) left;
                    graphics.drawImage(image, 9, 320 - image.getHeight(), 0);
                }
            }
        }
    }

    /**
     * The bar outline is 101 pixels wide starting at x = 69, and the fill grows 10 pixels per
     * progress step. The tip text is centred on its baseline (anchor 65 is HCENTER | BASELINE).
     */
    private void drawLoading(Graphics graphics) {
        graphics.setGrayScale(255);
        if (!this.loadFinished) {
            graphics.drawRect(69, 155, 101, 4);
            graphics.setColor(0, 0, 255);
            // Example: loadProgress 6 fills 60 of the 100 inner pixels; at 10 the bar is full.
            graphics.fillRect(70, 156, this.loadProgress * 10, 2);
            graphics.setColor(16777215);
            graphics.drawString(this.loadingTip, 120, 180, 65);
        }

        // The animation is drawn at the head of the fill and restarted every frame. Any exception
        // it throws is ignored, so the bar keeps drawing.
        if (this.loadingAnim != null) {
            try {
                this.loadingAnim.drawTrack(0, graphics, 70 + this.loadProgress * 10, 156);
                this.loadingAnim.startTrack(0, -1);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs each loading frame on the loop thread. It finishes the hand-off only once loadFinished
     * is true.
     */
    private void updateLoading() {
        if (this.loadFinished) {
            this.loadFinished = false;
            // setState clears the keys. enterMap then sets state 3 again and starts the fade-in,
            // and the map-init script runs last so it sees the freshly placed world.
            this.setState(3);
            this.loadProgress = 0;
            this.enterMap();
            this.script.runScript("/script/mapinit.scr");
        }
    }

    /**
     * Called on the UI thread. The held bit is set together with the pressed bit, so even a tap
     * released before the next frame is still seen as pressed once.
     */
    protected final void keyPressed(int keyCode) {
        int bit = mapKey(keyCode);
        // Locks the Class object, the same monitor the static synchronized latchKeys and clearKeys
        // use, so no update is lost between threads.
        synchronized (GameCanvas.class) {
            keysPressed |= bit;
            keysHeld |= bit;
        }
    }

    /**
     * Clears only the held bit. An earlier pressed bit survives until latchKeys copies it.
     */
    protected final void keyReleased(int keyCode) {
        int bit = mapKey(keyCode);
        synchronized (GameCanvas.class) {
            keysReleased |= bit;
            keysHeld &= ~bit;
        }
    }

    /**
     * True if any bit of mask was pressed this frame; passing several bits ORed together tests for
     * any of them.
     */
    public static final boolean isPressed(int mask) {
        if ((framePressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same test against the held snapshot, so it stays true for every frame the key is down.
     */
    public static final boolean isHeld(int mask) {
        if ((frameHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the live held mask rather than the frame snapshot, so a key already down counts even
     * before the next latch.
     */
    private static boolean anyKeyHeld() {
        if (keysHeld != 0) {
            return true;
        }
        return false;
    }

    // Takes a snapshot of the key state for this frame.
    private static synchronized void latchKeys() {
        // The pressed bits are cleared after the copy, so each press counts for exactly one frame.
        // Held bits persist until keyReleased removes them.
        framePressed = keysPressed;
        frameHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Every screen change wipes the key state, so the key that caused the change is not acted on
     * again by the new screen.
     */
    public final void setState(int newState) {
        this.state = newState;
        clearKeys();
    }

    /**
     * Also clears the current frame snapshot, so any isPressed checks later in the same frame see
     * nothing.
     */
    private static synchronized void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        frameHeld = 0;
        framePressed = 0;
    }

    // Maps a device key code to the game's key bit for the current layout.
    private static int mapKey(int keyCode) {
        // Negative codes, which MIDP uses for device keys without a character, are folded to
        // positive so one table covers both signs. A code not listed maps to 0 and is ignored.
        int code = keyCode < 0 ? -keyCode : keyCode;
        int bit = 0;
        // '#' (35) and '*' (42) get their own bits.
        if (code == 35) {
            bit = 131072;
        } else if (code == 42) {
            bit = 65536;
        } else if (code == 53) {
            // '5' sets bit 32768 together with 64, its own digit bit, so it works both as that
            // action and as the digit 5.
            bit = 32768 | 64;
        } else if (code >= 48 && code <= 57) {
            // Other digits map to 1 << (code - 47): '0' gives 2, '3' gives 16 and '9' gives 1024.
            // handleToastInput and the bag grid test these bits.
            bit = 1 << code - 47;
        } else {
            // The layout picks which raw codes produce the direction and soft-key bits. For
            // example, code 6 gives 4096 under layout 1 but 262144 under layouts 0 and 2.
            switch (keyLayout) {
                case 1: {
                    if (code == 20) {
                        bit = 32768;
                    } else if (code == 22) {
                        bit = 262144;
                    } else if (code == 21) {
                        bit = 524288;
                    } else if (code == 1) {
                        bit = 2048;
                    } else if (code == 6) {
                        bit = 4096;
                    } else if (code == 2) {
                        bit = 8192;
                    } else if (code == 5) {
                        bit = 16384;
                    }
                    break;
                }
                case 0:
                case 2: {
                    if (code == 5) {
                        bit = 32768;
                    } else if (code == 6) {
                        bit = 262144;
                    } else if (code == 7) {
                        bit = 524288;
                    } else if (code == 1) {
                        bit = 2048;
                    } else if (code == 2) {
                        bit = 4096;
                    } else if (code == 3) {
                        bit = 8192;
                    } else if (code == 4) {
                        bit = 16384;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return bit;
    }

    /**
     * Switches to the main menu, remembering where it came from so continue can return there.
     * Music stops while the menu is up.
     */
    protected final void openMenu(boolean fromGame) {
        this.previousState = this.state;
        this.inGame = fromGame;
        this.menuMoved = false;
        // Coming from a game preselects entry 1 (continue); from the title it preselects entry 0.
        this.menuIndex = this.inGame ? 1 : 0;
        this.initMenu();
        this.state = 2;
        if (this.music != null) {
            this.music.stop();
        }
    }

    /**
     * Rebuilds the six main-menu entries and their vertical position. drawPauseMenu also reuses
     * menuTop.
     */
    protected void initMenu() {
        this.menuItems = new String[]{"开始", "继续", "载入", "设置", "帮助", "退出"};
        // Shift binds looser than subtraction, so this is (320 - rowHeight * 6) / 2. With a
        // rowHeight of 14 it gives (320 - 84) >> 1 = 118, centring the list.
        this.menuTop = 320 - rowHeight * this.menuItems.length >> 1;
    }

    private static void clearScreen(int color, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws all entries in white, then draws the selected one again in blue (255) on top.
     */
    protected void drawMenu(Graphics graphics) {
        clearScreen(0, graphics);
        graphics.setColor(16777215);

        for (int i1 = 0; i1 < this.menuItems.length; ++i1) {
            graphics.drawString(this.menuItems[i1], 120, this.menuTop + rowHeight * i1, 65);
        }

        graphics.setColor(255);
        graphics.drawString(this.menuItems[this.menuIndex], 120, this.menuTop + rowHeight * this.menuIndex, 65);
    }

    /**
     * Only one key is handled per frame. Moving down (4096 or 16384) is checked first, then moving
     * up (2048 or 8192). Only then does bit 32768 activate the highlighted entry; 262144 does
     * nothing here.
     */
    private void updateMenu() {
        if (!isPressed(4096) && !isPressed(16384)) {
            if (!isPressed(2048) && !isPressed(8192)) {
                if (isPressed(32768)) {
                    switch (this.menuIndex) {
                        case 0: {
                            // Entries 0 to 2 do nothing at all while the runtime's total memory is
                            // 6 MiB (6291456 bytes) or more.
                            if (Runtime.getRuntime().totalMemory() >= 6291456L) {
                                return;
                            }
                            // The loading flag stops a second press from starting another loader
                            // before resetWorld clears it.
                            if (!this.loading) {
                                this.forceGc();
                                this.loading = true;
                                this.newGame = true;
                                this.warping = false;
                                this.setState(8);
                                // Loading runs off the loop thread so the loading screen keeps
                                // animating. The order matters: variable 12 (the darkness switch
                                // paint tests) is reset and the image cache emptied before the
                                // loader animation is built and resetWorld runs.
                                new Thread() {
                                    private final GameCanvas canvas;

                                    {
                                        canvas = GameCanvas.this;
                                    }

                                    public final void run() {
                                        try {
                                            this.canvas.loadingTip = GameUtils.randomInRange(1, 3) > 1 ? "按右软键获得道具!" : "按右软键获得物品!";
                                            this.canvas.script.variables[12] = 0;
                                            AnimationSet.imageCache.clear();
                                            this.canvas.loadingAnim = new AnimationSet("/load.bin");
                                            this.canvas.resetWorld();
                                            this.canvas.script.runScript("/script/load.scr");
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }.start();
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (Runtime.getRuntime().totalMemory() >= 6291456L) {
                                return;
                            }
                            this.forceGc();
                            // From inside a game, continue returns straight to a fight if the menu
                            // was opened from one, and otherwise fades back into the map without
                            // reloading.
                            if (this.inGame) {
                                if (this.previousState == 17) {
                                    this.state = 17;
                                    return;
                                }

                                this.enterMap();
                                return;
                            }

                            // Without a running game, continue loads the save exactly like entry
                            // 2, with newGame false.
                            if (!this.loading) {
                                this.loading = true;
                                this.newGame = false;
                                this.warping = false;
                                this.setState(8);
                                new Thread() {
                                    private final GameCanvas canvas;

                                    {
                                        canvas = GameCanvas.this;
                                    }

                                    public final void run() {
                                        try {
                                            this.canvas.loadingTip = GameUtils.randomInRange(1, 3) > 1 ? "按右软键获得道具!" : "按右软键获得物品!";
                                            this.canvas.script.variables[12] = 0;
                                            AnimationSet.imageCache.clear();
                                            this.canvas.loadingAnim = new AnimationSet("/load.bin");
                                            this.canvas.resetWorld();
                                            this.canvas.script.runScript("/script/load.scr");
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }.start();
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (Runtime.getRuntime().totalMemory() >= 6291456L) {
                                return;
                            }
                            if (!this.loading) {
                                this.forceGc();
                                this.loading = true;
                                this.newGame = false;
                                this.warping = false;
                                this.setState(8);
                                new Thread() {
                                    private final GameCanvas canvas;

                                    {
                                        canvas = GameCanvas.this;
                                    }

                                    public final void run() {
                                        try {
                                            this.canvas.loadingTip = GameUtils.randomInRange(1, 3) > 1 ? "按右软键获得道具!" : "按右软键获得物品!";
                                            this.canvas.script.variables[12] = 0;
                                            AnimationSet.imageCache.clear();
                                            this.canvas.loadingAnim = new AnimationSet("/load.bin");
                                            this.canvas.resetWorld();
                                            this.canvas.script.runScript("/script/load.scr");
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }.start();
                                return;
                            }
                            break;
                        }
                        // The settings screen edits copies, so backing out leaves the real flags
                        // untouched.
                        case 3: {
                            this.musicSetting = this.musicOn;
                            this.soundSetting = this.soundOn;
                            this.setState(5);
                            break;
                        }
                        case 4: {
                            // The help resource holds one modified-UTF string, shown as paged text
                            // that returns to the menu. A read error just leaves the menu, and the
                            // stream is closed in every case.
                            DataInputStream dataInputStream = new DataInputStream(
                                this.getClass().getResourceAsStream("/help.bin"));

                            try {
                                this.showTextPage(dataInputStream.readUTF(), 2, "帮助");
                                return;
                            } catch (IOException ignored) {
                                return;
                            } finally {
                                try {
                                    dataInputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        case 5: {
                            // Ends the run loop after this frame, which then calls
                            // notifyDestroyed.
                            this.quit = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                // Moving up from entry 0 wraps to the last entry, and moving down past the last
                // entry wraps to 0.
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.menuItems.length - 1;
                }

                this.menuMoved = false;
            }
        } else {
            ++this.menuIndex;
            if (this.menuIndex == this.menuItems.length) {
                this.menuIndex = 0;
            }

            this.menuMoved = false;
        }
    }

    /**
     * Opens the bottom dialog panel with text wrapped to 190 pixels. The speaker is whatever
     * precedes a full-width colon '：' or, failing that, an ASCII ':' on the first line; for
     * "老人：你好" the portrait is looked up for "老人". With no colon, the portrait for "主角" is used.
     */
    public final void showDialog(String text, boolean keepOpen) {
        this.dialogLine = 0;
        this.dialogText = GameUtils.wrapText(font, text, 190);
        this.dialogTop = 270;
        int colon;
        if ((colon = this.dialogText[0].indexOf("：")) == -1) {
            colon = this.dialogText[0].indexOf(":");
        }

        this.dialogPortrait = Npc.getImage(colon != -1 ? this.dialogText[0].substring(0, colon) : "主角");
        this.dialogVisible = true;
        // Repositions the camera vertically from the hero's y and map.viewOffset while the dialog
        // is open.
        map.cameraY = hero.y - (320 - map.viewOffset);
        this.dialogKeepOpen = keepOpen;
    }

    /**
     * Draws up to two wrapped lines starting at dialogLine, indented to x = 40 to leave room for
     * the portrait.
     */
    private final void drawDialog(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setGrayScale(0);
        this.drawPanel(graphics, 0, this.dialogTop, 240, 320 - this.dialogTop);
        graphics.setColor(1048575);
        graphics.setClip(0, 0, 240, 320);
        if (this.dialogText != null) {
            int line = this.dialogLine;
            int row = 0;
            while (line < this.dialogLine + 2 && line < this.dialogText.length) {
                graphics.drawString(this.dialogText[this.dialogLine + row], 40, this.dialogTop + 4 + row * rowHeight, 0);
                line++;
                row++;
            }

            if (this.dialogPortrait != null) {
                // A portrait at most 40 pixels wide fits inside the panel's left edge; a wider one
                // is drawn standing on top of the panel.
                if (this.dialogPortrait.getWidth() <= 40) {
                    graphics.drawImage(this.dialogPortrait, 0, this.dialogTop, 0);
                } else {
                    graphics.drawImage(this.dialogPortrait, 0, this.dialogTop - this.dialogPortrait.getHeight(), 0);
                }
            }
        }
    }

    /**
     * Any of the four direction bits or 32768 advances the text.
     */
    private final void updateDialog() {
        if (isPressed(4096) || isPressed(8192) || isPressed(2048) || isPressed(16384) || isPressed(32768)) {
            // Pages two lines at a time. With 5 lines, dialogLine goes 0, 2, 4; at 4, 4 + 2 is not
            // less than 5, so the dialog ends.
            if (this.dialogLine + 2 < this.dialogText.length) {
                this.dialogLine += 2;
            } else {
                // With keepOpen the panel stays visible but loses its text; either way the waiting
                // script resumes.
                this.dialogVisible = !this.dialogKeepOpen;
                this.dialogText = null;
                this.dialogPortrait = null;
                System.gc();
                this.script.waiting = false;
            }
        }
    }

    /**
     * Hides the dialog from outside, for example from a script, and releases the script's wait.
     */
    public final void closeDialog() {
        this.dialogVisible = false;
        this.script.waiting = false;
        System.gc();
    }

    /**
     * Wraps one long string to 210 pixels and shows it as numbered pages.
     */
    public final void showTextPage(String page, int returnState, String title) {
        this.pageLines = GameUtils.wrapText(font, page, 210);
        this.setTextPage(this.pageLines, returnState, title);
    }

    private void setTextPage(String[] lines, int returnState, String title) {
        this.returnState = returnState;
        this.pageTitle = title;
        this.pageLines = lines;
        // pageCount is the index of the last page, at 10 lines per page. Twenty-three lines give
        // (23 - 1) / 10 = 2, so three pages show as "1/3" to "3/3". With no lines, Java's
        // truncating division gives 0.
        this.pageCount = (this.pageLines.length - 1) / 10;
        this.pageIndex = 0;
        this.setState(6);
    }

    /**
     * The selected row of the two settings is drawn in blue and the other in a light colour.
     */
    private void drawSettings(Graphics graphics) {
        clearScreen(0, graphics);
        this.drawPanel(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("设置", 120, titleY, 65);
        if (this.musicSelected) {
            graphics.setColor(0, 0, 255);
            graphics.drawString("背景音乐:" + (this.musicSetting ? "开" : "关"), 120, 150, 17);
            graphics.setColor(1048575);
            graphics.drawString("游戏音效:" + (this.soundSetting ? "开" : "关"), 120, 170, 17);
        } else {
            graphics.setColor(1048575);
            graphics.drawString("背景音乐:" + (this.musicSetting ? "开" : "关"), 120, 150, 17);
            graphics.setColor(0, 0, 255);
            graphics.drawString("游戏音效:" + (this.soundSetting ? "开" : "关"), 120, 170, 17);
        }

        graphics.setColor(16777215);
        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * The nested tests give a fixed priority. Up or down (2048, 4096) switches between the two
     * rows; left or right (8192, 16384) flips the selected row's value. 32768 or 262144 saves and
     * returns to the menu, and 524288 returns without saving.
     */
    private void updateSettings() {
        if (!isPressed(2048) && !isPressed(4096)) {
            if (!isPressed(8192) && !isPressed(16384)) {
                if (!isPressed(32768) && !isPressed(262144)) {
                    if (isPressed(524288)) {
                        this.setState(2);
                    }
                    return;
                }

                // Commits the working copies, persists them, and goes back to the main menu.
                this.musicOn = this.musicSetting;
                this.soundOn = this.soundSetting;
                this.saveSound();
                this.setState(2);
                return;
            }

            if (this.musicSelected) {
                this.musicSetting = !this.musicSetting;
                return;
            }

            this.soundSetting = !this.soundSetting;
            return;
        }

        this.musicSelected = !this.musicSelected;
    }

    /**
     * The "sound" record needs at least two bytes (music, then effects), each 1 for on. A shorter
     * or missing record turns both on.
     */
    private void loadSound() {
        byte[] data;
        if ((data = GameUtils.saveOrLoadRecord(true, null, "sound")) != null && data.length > 1) {
            this.musicOn = data[0] == 1;
            this.soundOn = data[1] == 1;
            return;
        }
        this.musicOn = true;
        this.soundOn = true;
    }

    private void saveSound() {
        GameUtils.saveOrLoadRecord(false, new byte[]{(byte) (this.musicOn ? 1 : 0), (byte) (this.soundOn ? 1 : 0)}, "sound");
    }

    public void drawTitle(Graphics graphics) {
    }

    /**
     * Synchronized, and called through serviceRepaints from the loop, so drawing never overlaps
     * the loop's own paint request. The body is wrapped in a catch, so a draw failure only records
     * errorText and the popup, toast and overlay still draw.
     */
    protected final synchronized void paint(Graphics graphics) {
        this.paintDone = false;
        graphics.setFont(font);
        clearScreen(0, graphics);

        try {
            switch (this.state) {
                case 0: {
                    this.logo.drawTrack(0, graphics, 120, 160);
                    break;
                }
                case 1: {
                    this.drawTitle(graphics);
                    break;
                }
                case 2: {
                    this.drawMenu(graphics);
                    break;
                }
                case 3: {
                    // Script variable 11 switches off the whole map layer; when it is non-zero the
                    // map is not drawn.
                    if (this.script.variables[11] == 0) {
                        map.paint(graphics);

                        // Sprites are drawn in list order, which rebuildSpriteOrder keeps sorted
                        // by ascending y, so lower sprites cover higher ones.
                        for (spriteIndex = 0; spriteIndex < sprites.size(); ++spriteIndex) {
                            MapObject mapObject = (MapObject) sprites.elementAt(spriteIndex);
                            mapObject.render(graphics);
                        }

                        // Runs after the sprites, so whatever this pass draws covers them.
                        map.drawTiles(graphics);

                        // Darkness effect: only a window around the hero stays visible.
                        if (this.script.variables[12] == 1) {
                            // The mask image loads lazily: on the first dark frame nothing is
                            // masked, and from the next frame on it is drawn.
                            if (this.maskImage != null) {
                                // The 135x135 window is placed so the hero sits 60 pixels from its
                                // left edge and 81 from its top.
                                int maskX = hero.x - 60 - map.cameraX;
                                int maskY = hero.y - 81 - map.cameraY;
                                graphics.setGrayScale(0);
                                graphics.setClip(0, 0, 240, 320);
                                // Four black rectangles cover everything above, left of, right of
                                // and below the window. Only the window area is left for the mask
                                // image.
                                graphics.fillRect(0, 0, 240, maskY);
                                graphics.fillRect(0, 0, maskX, 320);
                                graphics.fillRect(maskX + 135, 0, 240 - (maskX + 135), 320);
                                graphics.fillRect(0, maskY + 135, 240, 320 - (maskY + 135));
                                graphics.setClip(maskX, maskY, 135, 135);
                                // The mask image holds two 135-pixel-wide frames side by side.
                                // Drawing at maskX - 135 under the window clip shows the second
                                // frame.
                                if (this.maskFlip) {
                                    graphics.drawImage(this.maskImage, maskX, maskY, 0);
                                } else {
                                    graphics.drawImage(this.maskImage, maskX - 135, maskY, 0);
                                }

                                // Post-increment compares the old value, so the timer reads 0, 1,
                                // 2 and flips on the third frame; the two frames alternate every
                                // three frames.
                                if (this.maskTimer++ >= 2) {
                                    this.maskFlip = !this.maskFlip;
                                    this.maskTimer = 0;
                                }
                            } else {
                                this.maskImage = GameUtils.loadPng("/cl.png");
                            }
                        }
                    }

                    // During a fade only the bars are drawn over the map, and every panel below is
                    // skipped.
                    if (!this.fadeDone) {
                        this.drawFade(graphics);
                        break;
                    }

                    if (this.mapNameTime != -1L) {
                        GameUtils.drawOutlinedString(graphics, map.mapName, 120, 160, 65);
                    }

                    if (this.dialogVisible) {
                        this.drawDialog(graphics);
                    }

                    if (this.storyVisible) {
                        this.drawScrollText(graphics);
                    }

                    if (this.hintOfferVisible) {
                        this.drawHintOffer(graphics);
                    }

                    if (this.giftVisible) {
                        this.drawGiftPanel(graphics);
                    }

                    if (this.reviveVisible) {
                        this.drawRevivePanel(graphics);
                    }

                    // The same flag and task condition as the hint trigger in run: it shows the
                    // prompt that the back key (524288) opens the paid hint.
                    if (Npc.flags[14] == 7 && Npc.flags[9] == 4 && TaskManager.states[33] == 0) {
                        GameUtils.drawOutlinedString(graphics, "按右软键获得任务提示", 120, 20, 65);
                    }
                    break;
                }
                case 4: {
                    this.drawPauseMenu(graphics);
                    // While saving, a small box covers the pause menu, showing the in-progress
                    // text and then the success text.
                    if (this.saving) {
                        graphics.setClip(80, 145, 80, 30);
                        graphics.setColor(0);
                        graphics.fillRect(80, 145, 80, 30);
                        graphics.setColor(16777215);
                        graphics.drawRect(80, 145, 79, 29);
                        if (this.saved) {
                            graphics.drawString("保存成功", 120, 165, 65);
                            break;
                        }
                        graphics.drawString("正在保存", 120, 165, 65);
                        break;
                    }

                    // The save offer is drawn over the pause menu in three steps, matching
                    // savePromptStep.
                    if (this.savePromptVisible) {
                        graphics.setClip(0, 0, 240, 320);
                        this.drawPanel(graphics, this.savePromptX, this.savePromptY, 240, this.savePromptHeight);
                        // Step 0: option lines with a slot box beside each of the first two rows
                        // and the selection marker on row savePromptChoice.
                        if (this.savePromptStep == 0) {
                            graphics.setColor(16777215);

                            for (int i1 = 0; i1 < this.savePromptLines.length; ++i1) {
                                graphics.drawString(this.savePromptLines[i1], this.savePromptX + 35, this.savePromptY + i1 * rowHeight + 5, 0);
                            }

                            graphics.drawImage(this.slotImage, this.savePromptX + 12, this.savePromptY + 5, 0);
                            graphics.drawImage(this.slotImage, this.savePromptX + 12, this.savePromptY + rowHeight + 5, 0);
                            graphics.drawImage(this.selectImage, this.savePromptX + 12, this.savePromptY + this.savePromptChoice * rowHeight + 5, 0);
                            drawSoftKeys(graphics, "确定", null);
                            break;
                        }
                        if (this.savePromptStep == 1) {
                            for (int i1 = 0; i1 < this.savePromptLines.length; ++i1) {
                                graphics.drawString(this.savePromptLines[i1], this.savePromptX + 12, this.savePromptY + i1 * rowHeight + 10, 0);
                            }
                            break;
                        }
                        // Step 2: the result of the send is centred vertically on the prompt's
                        // height from the bottom of the screen.
                        if (this.savePromptStep == 2) {
                            graphics.setColor(16777215);
                            if (this.smsSent) {
                                graphics.drawString("发送成功", 120, 320 - (this.savePromptHeight >> 1), 65);
                            } else {
                                graphics.drawString("发送失败", 120, 320 - (this.savePromptHeight >> 1), 65);
                            }

                            drawSoftKeys(graphics, "确定", null);
                        }
                    }
                    break;
                }
                case 5: {
                    this.drawSettings(graphics);
                    break;
                }
                case 6: {
                    this.drawTextPage(graphics);
                    break;
                }
                case 8: {
                    this.drawLoading(graphics);
                    break;
                }
                case 9: {
                    this.drawStatus(graphics);
                    break;
                }
                case 10: {
                    this.drawCredits(graphics);
                    break;
                }
                case 11: {
                    this.drawMessage(graphics);
                    break;
                }
                case 12:
                case 13:
                case 14:
                case 15: {
                    this.drawInventory(graphics);
                    break;
                }
                case 16: {
                    this.drawSkills(graphics);
                    break;
                }
                case 17: {
                    if (this.fight != null) {
                        this.fight.paint(graphics);
                    }
                    break;
                }
                case 18: {
                    this.drawEnding(graphics);
                    break;
                }
                case 19: {
                    this.drawGiftPanel(graphics);
                    break;
                }
                case 20: {
                    this.drawRevivePanel(graphics);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception exception) {
            // Records which state failed together with the exception text; it is shown only when
            // debug is set.
            this.errorText = "draw:" + this.state + exception.toString();
            exception.printStackTrace();
        }

        if (debug && this.errorText != null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setGrayScale(255);
            graphics.drawString(this.errorText, 0, 0, 0);
        }

        // Popup, toast and overlay draw last, on top of any state, in that order.
        if (this.popupVisible) {
            this.drawPopup(graphics);
        }

        if (this.hintVisible) {
            this.drawToast(graphics);
        }

        if (this.overlayVisible) {
            this.drawOverlay(graphics);
        }

        this.paintDone = true;
    }

    /**
     * Draws the four paid gift options and also handles their keys. It runs from paint, both in
     * state 3 with giftVisible and in state 19. run freezes the map while giftVisible is set, so
     * this is the only place the panel's input is read.
     */
    private void drawGiftPanel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawPanel(graphics, 0, 320 - this.optionPanelHeight, 240, this.optionPanelHeight);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        if (this.smsResult == null) {
            for (int i1 = 0; i1 < this.optionLines.length; ++i1) {
                graphics.drawString(this.optionLines[i1], 30, 320 - this.optionPanelHeight + 8 + i1 * (rowHeight + 4), 0);
            }

            // Four slot boxes and the selection marker sit at the first four row positions, each
            // row rowHeight + 4 pixels apart.
            for (int i1 = 0; i1 < 4; ++i1) {
                graphics.drawImage(this.slotImage, 8, 320 - this.optionPanelHeight + 8 + i1 * (rowHeight + 4) - 2, 0);
            }

            graphics.drawImage(this.selectImage, 8, 320 - this.optionPanelHeight + 8 + this.optionIndex * (rowHeight + 4) - 2, 0);
            // 524288 closes the panel. Confirm is any of 262144, 32768 or 64, the digit-5 bit.
            if (isPressed(524288)) {
                this.giftVisible = false;
            } else if (!isPressed(262144) && !isPressed(32768) && !isPressed(64)) {
                if (!isPressed(2048) && !isPressed(8192)) {
                    // Moving down past the last option wraps to the first, and moving up from the
                    // first wraps to the last.
                    if (isPressed(4096) || isPressed(16384)) {
                        ++this.optionIndex;
                        if (this.optionIndex > this.giftOptions.length - 1) {
                            this.optionIndex = 0;
                        }
                    }
                } else {
                    --this.optionIndex;
                    if (this.optionIndex < 0) {
                        this.optionIndex = this.giftOptions.length - 1;
                    }
                }
            } else {
                // The option index is used directly as smsOption, so gift i sends code 101 + i:
                // for example the 300-coin gift (index 2) sends 103.
                this.smsOption = this.optionIndex;
                new Thread() {
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                    }

                    public final synchronized void run() {
                        // Runs on its own thread. The third argument to send is true unless debug
                        // is set.
                        int code = this.canvas.smsOption + 101;
                        boolean sent = this.canvas.sms.send(code, 1, !GameCanvas.debug);
                        // On success the reward is chosen by smsOption. Cases 0 to 3 are the
                        // gifts, 4 to 7 the revive options, 12 and 13 the skill-cost offers, 14
                        // fight healing and 15 the quest hint; other values give nothing.
                        if (sent) {
                            switch (this.canvas.smsOption) {
                                // Three separate attempts to add goods 6; each is skipped when
                                // canAddWeight refuses, so fewer than three may arrive.
                                case 0:
                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(6, 1)) {
                                            GameCanvas.hero.itemCounts[6]++;
                                        }
                                    }
                                    break;
                                // Level (stats[0]) goes up by one but never past 60; recalcStats
                                // then rebuilds the derived stats.
                                case 1:
                                    if (GameCanvas.hero.stats[0] < 60) {
                                        GameCanvas.hero.stats[0]++;
                                        GameCanvas.hero.recalcStats();
                                    }
                                    break;
                                // stats[17] is the coin total that the shop checks prices against.
                                case 2:
                                    GameCanvas.hero.stats[17] += 300;
                                    break;
                                case 3:
                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(9, 1)) {
                                            GameCanvas.hero.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                // Refills stats[2] to its maximum stats[3], closes the revive
                                // panel and resumes the map music.
                                case 4:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.reviveVisible = false;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }
                                    break;
                                case 5:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.reviveVisible = false;
                                    GameCanvas.hero.stats[17] += 300;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }
                                    break;
                                // Raises the level as in case 1 and closes the revive panel, but
                                // leaves stats[2] as it is.
                                case 6:
                                    if (GameCanvas.hero.stats[0] < 60) {
                                        GameCanvas.hero.stats[0]++;
                                        GameCanvas.hero.recalcStats();
                                    }
                                    this.canvas.reviveVisible = false;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }
                                    break;
                                case 7:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.reviveVisible = false;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }

                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(9, 1)) {
                                            GameCanvas.hero.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                // Options 12 and 13 also replace offerLines, which the skill offer
                                // panel shows, with the result text.
                                case 12:
                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(9, 1)) {
                                            GameCanvas.hero.itemCounts[9]++;
                                        }
                                    }

                                    this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                    break;
                                case 13:
                                    GameCanvas.hero.stats[17] += 500;
                                    this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                    break;
                                // Writes the result into the fight's own dialog lines rather than
                                // offerLines.
                                case 14:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.fight.dialogLines = new String[]{"成功 share.example分享"};
                                    break;
                                // Setting task state 33 to 1 also turns off the hint prompt and
                                // its back-key trigger, which both require state 0.
                                case 15:
                                    TaskManager.states[33] = 1;
                                    this.canvas.offerLines = GameUtils.wrapText(GameCanvas.font, "提示:之桃乃桃花仙子,到念春园西北的桃树林看看!", 220);
                                    break;
                                default:
                                    break;
                            }

                            // Once smsResult is set, the panel switches from the option list to
                            // this text on its next paint.
                            this.canvas.smsResult = "成功 share.example分享";
                            return;
                        }

                        // Options above 11 belong to panels that show their own text, so the
                        // failure text is also written there: the fight dialog for 14, offerLines
                        // for the rest.
                        if (this.canvas.smsOption > 11) {
                            if (this.canvas.smsOption == 14) {
                                if (this.canvas.fight != null) {
                                    this.canvas.fight.dialogLines = new String[]{"发送失败"};
                                }
                            } else {
                                this.canvas.offerLines = new String[]{"发送失败"};
                            }
                        }

                        this.canvas.smsResult = "发送失败";
                    }
                }.start();
            }
        } else {
            // While a result is shown, only 262144 dismisses it and brings the option list back;
            // the panel itself stays open.
            graphics.drawString(this.smsResult, 120, 320 - this.optionPanelHeight + 30, 65);
            if (isPressed(262144)) {
                this.smsResult = null;
            }
        }

        drawSoftKeys(graphics, "确定", null);
    }

    /**
     * Draws and handles the revive offer shown after a lost fight. It runs from paint like the
     * gift panel, and the back key abandons the game to the main menu.
     */
    private void drawRevivePanel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawPanel(graphics, 0, 320 - this.optionPanelHeight, 240, this.optionPanelHeight);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        if (this.smsResult == null) {
            for (int i1 = 0; i1 < this.optionLines.length; ++i1) {
                graphics.drawString(this.optionLines[i1], 30, 320 - this.optionPanelHeight + 8 + i1 * (rowHeight + 4), 0);
            }

            for (int i2 = 0; i2 < 4; ++i2) {
                graphics.drawImage(this.slotImage, 8, 320 - this.optionPanelHeight + 8 + i2 * (rowHeight + 4) - 2, 0);
            }

            graphics.drawImage(this.selectImage, 8, 320 - this.optionPanelHeight + 8 + this.optionIndex * (rowHeight + 4) - 2, 0);
            graphics.setColor(16777215);
            drawSoftKeys(graphics, "确定", "返回");
            if (isPressed(524288)) {
                this.reviveVisible = false;
                this.openMenu(false);
                return;
            }

            if (isPressed(262144) || isPressed(32768) || isPressed(64)) {
                // Revive option i becomes smsOption 4 + i. The third option (index 2) becomes 6,
                // sends code 107 and gives reward case 6.
                this.smsOption = 4 + this.optionIndex;
                new Thread() {
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                    }

                    public final synchronized void run() {
                        // Same send-and-reward routine as the gift panel's thread; only the
                        // starting smsOption differs.
                        int code = this.canvas.smsOption + 101;
                        boolean sent = this.canvas.sms.send(code, 1, !GameCanvas.debug);
                        if (sent) {
                            switch (this.canvas.smsOption) {
                                case 0:
                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(6, 1)) {
                                            GameCanvas.hero.itemCounts[6]++;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (GameCanvas.hero.stats[0] < 60) {
                                        GameCanvas.hero.stats[0]++;
                                        GameCanvas.hero.recalcStats();
                                    }
                                    break;
                                case 2:
                                    GameCanvas.hero.stats[17] += 300;
                                    break;
                                case 3:
                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(9, 1)) {
                                            GameCanvas.hero.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                case 4:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.reviveVisible = false;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }
                                    break;
                                case 5:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.reviveVisible = false;
                                    GameCanvas.hero.stats[17] += 300;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }
                                    break;
                                case 6:
                                    if (GameCanvas.hero.stats[0] < 60) {
                                        GameCanvas.hero.stats[0]++;
                                        GameCanvas.hero.recalcStats();
                                    }
                                    this.canvas.reviveVisible = false;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }
                                    break;
                                case 7:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.reviveVisible = false;
                                    if (this.canvas.music != null) {
                                        this.canvas.music.play();
                                    }

                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(9, 1)) {
                                            GameCanvas.hero.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                case 12:
                                    for (int count = 0; count < 3; ++count) {
                                        if (GameCanvas.hero.canAddWeight(9, 1)) {
                                            GameCanvas.hero.itemCounts[9]++;
                                        }
                                    }

                                    this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                    break;
                                case 13:
                                    GameCanvas.hero.stats[17] += 500;
                                    this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                    break;
                                case 14:
                                    GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                    this.canvas.fight.dialogLines = new String[]{"成功 share.example分享"};
                                    break;
                                case 15:
                                    TaskManager.states[33] = 1;
                                    this.canvas.offerLines = GameUtils.wrapText(GameCanvas.font, "提示:之桃乃桃花仙子,到念春园西北的桃树林看看!", 220);
                                    break;
                                default:
                                    break;
                            }

                            this.canvas.smsResult = "成功 share.example分享";
                            return;
                        }

                        if (this.canvas.smsOption > 11) {
                            if (this.canvas.smsOption == 14) {
                                if (this.canvas.fight != null) {
                                    this.canvas.fight.dialogLines = new String[]{"发送失败"};
                                }
                            } else {
                                this.canvas.offerLines = new String[]{"发送失败"};
                            }
                        }

                        this.canvas.smsResult = "发送失败";
                    }
                }.start();
                return;
            }

            // Navigation wraps over the four revive options.
            if (!isPressed(2048) && !isPressed(8192)) {
                if (isPressed(4096) || isPressed(16384)) {
                    ++this.optionIndex;
                    if (this.optionIndex > this.reviveOptions.length - 1) {
                        this.optionIndex = 0;
                        return;
                    }
                }
            } else {
                --this.optionIndex;
                if (this.optionIndex < 0) {
                    this.optionIndex = this.reviveOptions.length - 1;
                    return;
                }
            }
        } else {
            // The result text replaces the list; 262144 clears it, and the option list returns on
            // the next paint.
            graphics.drawString(this.smsResult, 120, 320 - this.optionPanelHeight + 30, 65);
            drawSoftKeys(graphics, "确定", null);
            if (isPressed(262144)) {
                this.smsResult = null;
            }
        }
    }

    /**
     * Hands the screen to a new FightScreen; run and paint then delegate to it in state 17, and
     * the map music stops.
     */
    public final void startFight(int enemyGroupId, int monsterCount) {
        this.fight = new FightScreen(enemyGroupId, monsterCount);
        this.setState(17);
        if (this.music != null) {
            this.music.stop();
        }
    }

    private void loadSlotImages() {
        this.slotImage = GameUtils.loadPng("/other/rect.png");
        this.cursorImage = GameUtils.loadPng("/other/selectrect.png");
    }

    /**
     * Builds the equipment screen, which returns to the pause menu. The grid is gridRows * 18
     * pixels of cells plus 4-pixel gaps plus 15 of border: 18 * 3 + 2 * 4 + 15 = 77, so gridY =
     * 299 - 77 = 222.
     */
    private void openEquipScreen() {
        this.setState(13);
        this.equipFigure = GameUtils.loadPng("/other/people");
        this.gridX = 59;
        this.gridHeight = 18 * this.gridRows + (this.gridRows - 1) * 4 + 15;
        this.gridY = 299 - this.gridHeight;
        this.figureX = this.gridX;
        this.figureY = 10;
        // Item details are drawn to the right of the figure image, with 5 pixels of space.
        this.infoX = this.figureX + this.equipFigure.getWidth() + 5;
        this.infoY = this.figureY;
        this.loadSlotImages();
        this.scrollRow = 0;
        this.slotCount = Hero.getCarryLimit();
        this.slots = new int[this.slotCount];
        this.slotInfo = new String[this.slotCount][];
        this.itemCount = 0;
        this.cursor = 0;
        this.bagReturnState = 4;
        this.statFilter = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11};

        for (int id = 0; id < hero.itemCounts.length; ++id) {
            byte count;
            // Only type-2 goods are listed, one slot per unit, and only ids below slotCount.
            if ((count = hero.itemCounts[id]) > 0 && id < this.slotCount && Goods.all[id].type == 2) {
                for (int k = 0; k < count; ++k) {
                    this.addBagItem(id, 1);
                }
            }
        }

        // One description buffer per equipment position, filled as the cursor visits them.
        this.equipInfo = new String[this.equipSlots.length][];
    }

    /**
     * Builds the sell screen and returns to whatever state opened it. The filter list adds stat 9
     * to the item details.
     */
    public final void openSellScreen() {
        this.gridX = 59;
        this.gridHeight = 18 * this.gridRows + (this.gridRows - 1) * 4 + 15;
        this.gridY = 299 - this.gridHeight;
        this.infoX = this.gridX;
        this.loadSlotImages();
        this.scrollRow = 0;
        this.slotCount = Hero.getCarryLimit();
        this.slots = new int[this.slotCount];
        this.slotInfo = new String[this.slotCount][];
        this.itemCount = 0;
        this.cursor = 0;
        this.bagReturnState = this.state;
        this.statFilter = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11};

        for (int id = 0; id < hero.itemCounts.length; ++id) {
            byte count;
            // Only ids below slotCount are considered; type-0 goods never appear here.
            if ((count = hero.itemCounts[id]) > 0 && id < this.slotCount) {
                if (Goods.all[id].type == 1) {
                    // Stackable goods are shown in stacks of ten.
                    int stacks = count / 10;
                    for (int k = 0; k < stacks; ++k) {
                        this.addBagItem(id, 10);
                    }

                    int rest;
                    // Example: 23 of one stackable item give two slots of 10 and one slot of 3.
                    if ((rest = count % 10) > 0) {
                        this.addBagItem(id, rest);
                    }
                } else if (Goods.all[id].type == 2) {
                    for (int k = 0; k < count; ++k) {
                        this.addBagItem(id, 1);
                    }
                }
            }
        }

        this.setState(15);
    }

    /**
     * Lists a catalogue rather than the hero's goods: every goods entry of the given type and
     * subType, or with itemType -1 every entry whose type is not 0. Each catalogue slot has
     * quantity 1, and entries beyond the grid capacity are dropped.
     */
    public final void openShop(int itemType, int subType) {
        this.gridX = 59;
        this.gridHeight = 18 * this.gridRows + (this.gridRows - 1) * 4 + 15;
        this.gridY = 299 - this.gridHeight;
        this.infoX = this.gridX;
        this.loadSlotImages();
        this.scrollRow = 0;
        this.slotCount = Hero.getCarryLimit();
        this.slots = new int[this.slotCount];
        this.slotInfo = new String[this.slotCount][];
        this.itemCount = 0;
        this.cursor = 0;
        this.bagReturnState = this.state;
        this.statFilter = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11};

        for (int id = 0; id < Goods.all.length; ++id) {
            Goods goods = Goods.all[id];
            if (itemType == -1 && goods.type != 0) {
                this.addBagItem(id, 1);
            } else if (itemType == goods.type && subType == goods.subType) {
                this.addBagItem(id, 1);
            }
        }

        this.setState(14);
    }

    /**
     * Builds the bag screen. Outside a fight, types 0 and 1 are stacked by ten and type 2 gets one
     * slot per unit; from a fight (returnState 17) only type-1 goods are listed, stacked the same
     * way.
     */
    public final void openBag(int returnState) {
        this.gridX = 59;
        this.gridHeight = 18 * this.gridRows + (this.gridRows - 1) * 4 + 15;
        this.gridY = 299 - this.gridHeight;
        this.infoX = this.gridX;
        this.loadSlotImages();
        this.scrollRow = 0;
        this.slotCount = Hero.getCarryLimit();
        this.slots = new int[this.slotCount];
        this.slotInfo = new String[this.slotCount][];
        this.itemCount = 0;
        this.cursor = 0;
        this.bagReturnState = returnState;
        this.statFilter = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11};

        for (int id = 0; id < hero.itemCounts.length; ++id) {
            byte count;
            if ((count = hero.itemCounts[id]) > 0) {
                if (this.bagReturnState != 17) {
                    if (Goods.all[id].type < 2) {
                        int stacks = count / 10;
                        for (int k = 0; k < stacks; ++k) {
                            this.addBagItem(id, 10);
                        }

                        int rest;
                        if ((rest = count % 10) > 0) {
                            this.addBagItem(id, rest);
                        }
                    } else {
                        for (int k = 0; k < count; ++k) {
                            this.addBagItem(id, 1);
                        }
                    }
                } else if (Goods.all[id].type == 1) {
                    int stacks = count / 10;
                    for (int k = 0; k < stacks; ++k) {
                        this.addBagItem(id, 10);
                    }

                    int rest;
                    if ((rest = count % 10) > 0) {
                        this.addBagItem(id, rest);
                    }
                }
            }
        }

        this.setState(12);
    }

    // A slot packs the goods id in the high 16 bits and the quantity in the low 16 bits.
    private void addBagItem(int goodsId, int quantity) {
        // Anything beyond the grid capacity is silently dropped.
        if (this.itemCount < this.slots.length) {
            // Example: goods 7 with quantity 3 packs to (7 << 16) | 3 = 458755. A zero low half is
            // treated as an empty slot everywhere.
            this.slots[this.itemCount] = goodsId << 16 | quantity;
            String[] statLines = Goods.describeStats(goodsId, this.statFilter);
            this.slotInfo[this.itemCount] = statLines;
            ++this.itemCount;
        }
    }

    /**
     * Draws the shared grid screen for states 12 to 15: the outer panel, the grid panel, the
     * detail box at infoX and infoY, and in state 13 the figure with its equipped items.
     */
    private void drawInventory(Graphics graphics) {
        this.drawPanel(graphics, 0, 0, 240, 320);
        this.drawPanel(graphics, this.gridX, this.gridY, 121, this.gridHeight);
        graphics.setColor(16777215);
        graphics.drawImage(this.slotImage, this.infoX, this.infoY, 0);
        int cursorY;
        int cursorX;
        // Grid cursor position: cursor 7 with scrollRow 0 is row 1, column 2, so y = 22 + 222 + 8
        // = 252 and x = 44 + 59 + 7 = 110.
        if (!this.equipFocus) {
            cursorY = (this.cursor / 5 - this.scrollRow) * 22 + this.gridY + 8;
            cursorX = this.cursor % 5 * 22 + this.gridX + 7;
        } else {
            // With equipment focus the cursor jumps to the selected position's offset pair on the
            // figure instead.
            cursorY = this.figureY + this.equipOffsets[(this.equipIndex << 1) + 1];
            cursorX = this.figureX + this.equipOffsets[this.equipIndex << 1];
        }

        if (this.state == 13) {
            graphics.drawImage(this.equipFigure, this.figureX, this.figureY, 0);

            // An equipped id of -1 means the position is empty; other icons are centred (anchor 3)
            // inside the 18-pixel box.
            for (int slot = 0; slot < this.equipSlots.length; ++slot) {
                byte id;
                if ((id = hero.equipped[this.equipSlots[slot]]) != -1) {
                    graphics.drawImage(Goods.icon(id), this.figureX + this.equipOffsets[slot << 1] + 9,
                            this.figureY + this.equipOffsets[(slot << 1) + 1] + 9, 3);
                }
            }
        }

        if (this.equipFocus) {
            byte id;
            if ((id = hero.equipped[this.equipSlots[this.equipIndex]]) != -1) {
                graphics.drawImage(Goods.icon(id), this.infoX + 9, this.infoY + 9, 3);
                graphics.drawString(Goods.all[id].name, this.infoX + 20, this.infoY + (18 - (rowHeight - 2)), 0);
                // Stat lines are rebuilt from the goods table on every frame for whichever item is
                // under the cursor.
                this.equipInfo[this.equipIndex] = Goods.describeStats(id, this.statFilter);

                for (int k = 0; k < this.equipInfo[this.equipIndex].length; ++k) {
                    graphics.drawString(this.equipInfo[this.equipIndex][k], this.infoX, this.infoY + 22 + k * rowHeight, 0);
                }
            }
        } else if ((this.slots[this.cursor] & 0xffff) != 0) {
            // Ids are small and positive, so the unsigned and signed shifts used here give the
            // same id.
            graphics.drawImage(Goods.icon(this.slots[this.cursor] >>> 16), this.infoX + 9, this.infoY + 9, 3);
            graphics.drawString(Goods.all[this.slots[this.cursor] >> 16].name + "(" + (this.slots[this.cursor] & 0xffff) + ")",
                    this.infoX + 20, this.infoY + (18 - (rowHeight - 2)), 0);
            this.slotInfo[this.cursor] = Goods.describeStats(this.slots[this.cursor] >> 16, this.statFilter);

            for (int k = 0; k < this.slotInfo[this.cursor].length; ++k) {
                graphics.drawString(this.slotInfo[this.cursor][k], this.infoX, this.infoY + 22 + k * rowHeight, 0);
            }
        }

        // Draws at most gridRows * 5 = 15 cells, starting at the first cell of scrollRow.
        int index = this.scrollRow * 5;
        int drawn = 0;
        for (; drawn < this.gridRows * 5 && index < this.slotCount; index++, drawn++) {
            int cellY = (index / 5 - this.scrollRow) * 22 + this.gridY + 8;
            int cellX = index % 5 * 22 + this.gridX + 7;
            graphics.drawImage(this.slotImage, cellX, cellY, 0);
            if ((this.slots[index] & 0xffff) != 0) {
                graphics.drawImage(Goods.icon(this.slots[index] >>> 16), cellX + 9, cellY + 9, 3);
            }
        }

        graphics.drawImage(this.cursorImage, cursorX, cursorY, 0);
        if (this.state == 13) {
            graphics.drawString("0键切换", 120, 315, 33);
        }

        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * One key per frame. 524288 leaves; 2048 and 4096 move a row or cycle equipment positions;
     * digits 6 and 4 (bits 128 and 32) jump to the row's end or start; 8192 and 16384 step one
     * slot; digit 0 (bit 2) toggles equipment focus. Confirm (262144 or 32768) opens the popup for
     * the current screen.
     */
    private void handleBagInput() {
        // Leaving frees the slot arrays and icon cache, resets equipment focus and releases a
        // waiting script.
        if (isPressed(524288)) {
            this.setState(this.bagReturnState);
            this.slots = null;
            this.slotInfo = null;
            Goods.iconCache.clear();
            this.equipFocus = false;
            this.equipIndex = 0;
            this.script.waiting = false;
            System.gc();
        } else if (isPressed(2048)) {
            // Equipment positions wrap at both ends, while grid moves stop at the grid edges.
            if (this.equipFocus) {
                --this.equipIndex;
                if (this.equipIndex < 0) {
                    this.equipIndex = this.equipSlots.length - 1;
                }
            } else if (this.cursor - 5 >= 0) {
                this.cursor -= 5;
            }
        } else if (isPressed(4096)) {
            if (this.equipFocus) {
                ++this.equipIndex;
                if (this.equipIndex >= this.equipSlots.length) {
                    this.equipIndex = 0;
                }
            } else if (this.cursor + 5 < this.slotCount) {
                this.cursor += 5;
            }
        } else if (isPressed(128)) {
            // Digit 6 moves to the last cell of the current row: cursor 7 becomes (7 + 5) / 5 * 5
            // - 1 = 9, clamped to the last slot.
            this.cursor = (this.cursor + 5) / 5 * 5 - 1;
            if (this.cursor > this.slotCount - 1) {
                this.cursor = this.slotCount - 1;
            }
        } else if (isPressed(32)) {
            // Digit 4 moves to the first cell of the current row: cursor 7 becomes 5.
            this.cursor = this.cursor / 5 * 5;
        } else if (isPressed(16384)) {
            if (!this.equipFocus && this.cursor + 1 < this.slotCount) {
                ++this.cursor;
            }
        } else if (isPressed(8192)) {
            if (!this.equipFocus && this.cursor - 1 >= 0) {
                --this.cursor;
            }
        } else if (isPressed(2)) {
            // Focus toggles only on the equipment screen, but the equipment index is reset on
            // every screen.
            if (this.state == 13) {
                this.equipFocus = !this.equipFocus;
            }

            this.equipIndex = 0;
        } else if (isPressed(262144) || isPressed(32768)) {
            switch (this.state) {
                case 12: {
                    if ((this.slots[this.cursor] & 0xffff) != 0) {
                        int type;
                        // In the bag, type 0 with subType 0 cannot be used, type 0 with subType 1
                        // and type 2 can be discarded, and type 1 can be used.
                        if ((type = Goods.all[this.slots[this.cursor] >>> 16].type) == 0) {
                            int id = this.slots[this.cursor] >>> 16;
                            if (Goods.all[id].subType == 0) {
                                this.showPopup("无法使用!", 1);
                                break;
                            }
                            if (Goods.all[id].subType == 1) {
                                this.showPopup("扔掉物品吗?", 2);
                            }
                            break;
                        }
                        if (type == 1) {
                            this.showPopup("使用物品吗?", 2);
                            break;
                        }
                        if (type == 2) {
                            this.showPopup("扔掉物品吗?", 2);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.equipFocus) {
                        byte id;
                        if ((id = hero.equipped[this.equipSlots[this.equipIndex]]) != -1) {
                            // Remembered so the confirmed popup knows where to put the removed
                            // item; removal also needs carrying weight for it.
                            this.freeSlot = this.findFreeBagSlot();
                            if (this.freeSlot != -1 && hero.canAddWeight(id, 1)) {
                                this.showPopup("取下装备吗?", 2);
                                break;
                            }
                            this.showPopup("背包已满!", 1);
                            return;
                        }
                        break;
                    }
                    if ((this.slots[this.cursor] & 0xffff) != 0) {
                        int id = this.slots[this.cursor] >> 16;
                        // The hero's level (stats[0]) must be at least the item's required level
                        // (stats[20]).
                        if (hero.stats[0] < Goods.all[id].stats[20]) {
                            this.showPopup("等级不够!", 1);
                            break;
                        }
                        this.showPopup("装备物品吗?", 2);
                    }
                    break;
                }
                case 14: {
                    if ((this.slots[this.cursor] & 0xffff) != 0) {
                        int id = this.slots[this.cursor] >> 16;
                        // Buying needs coins (stats[17]) of at least the price (stats[19]) and
                        // room in the carrying weight.
                        if (hero.stats[17] < Goods.all[id].stats[19]) {
                            this.showPopup("金钱不够!", 1);
                            break;
                        }
                        if (!hero.canAddWeight(id, 1)) {
                            this.showPopup("背包已满!", 1);
                            break;
                        }
                        this.showPopup("购买物品吗?", 2);
                    }
                    break;
                }
                case 15: {
                    if ((this.slots[this.cursor] & 0xffff) != 0) {
                        this.showPopup("卖掉物品吗?", 2);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Keeps the cursor on the second visible row where possible: cursor 17 gives row 3 - 1 =
        // 2. The result is clamped to 0 .. 10 - gridRows, that is 0 to 7.
        int row;
        if ((row = this.cursor / 5 - 1) < 0) {
            row = 0;
        } else if (row + this.gridRows > 10) {
            row = 10 - this.gridRows;
        }

        this.scrollRow = row;
    }

    /**
     * Returns the first slot whose quantity is zero, or -1 when every slot holds something.
     */
    private int findFreeBagSlot() {
        for (int i1 = 0; i1 < this.slots.length; ++i1) {
            if ((this.slots[i1] & 0xffff) == 0) {
                return i1;
            }
        }

        return -1;
    }

    /**
     * Type 1 is a one-row message and type 2 a yes/no question, so the height is 15 + rowHeight *
     * type.
     */
    public final void showPopup(String text, int type) {
        this.popupText = text;
        this.popupHeight = 15 + rowHeight * type;
        this.popupType = type;
        int width = font.stringWidth(text) + 16;
        // The width is the text width plus 16, at least 56: a 30-pixel text still gets 56, an
        // 80-pixel text gets 96.
        this.popupWidth = width > 56 ? width : 56;
        this.popupConfirm = true;
        this.popupVisible = true;
    }

    private void drawPopup(Graphics graphics) {
        // Centred on screen: with a width of 96 the left edge is (240 - 96) >> 1 = 72.
        int left = 240 - this.popupWidth >> 1;
        int top = 320 - this.popupHeight >> 1;
        this.drawPanel(graphics, left, top, this.popupWidth, this.popupHeight);
        graphics.setColor(16771590);
        graphics.drawString(this.popupText, 120, top + 8, 17);
        // For questions the two answers sit 40 pixels each side of centre. popupConfirm true draws
        // "否" in blue and "是" in white, and false draws the reverse.
        if (this.popupType == 2) {
            if (!this.popupConfirm) {
                graphics.setColor(0, 0, 255);
                graphics.drawString("是", 100, top + 12 + rowHeight, 17);
                graphics.setColor(16777215);
                graphics.drawString("否", 140, top + 12 + rowHeight, 17);
                return;
            }
            graphics.setColor(16777215);
            graphics.drawString("是", 100, top + 12 + rowHeight, 17);
            graphics.setColor(0, 0, 255);
            graphics.drawString("否", 140, top + 12 + rowHeight, 17);
        }
    }

    /**
     * Wraps the text to 200 pixels and docks the panel at the bottom, tall enough for every line
     * plus 15 pixels.
     */
    public final void showToast(String text) {
        this.hintLines = GameUtils.wrapText(font, text, 200);
        this.hintHeight = this.hintLines.length * rowHeight + 15;
        this.hintTop = 320 - this.hintHeight;
        this.hintVisible = true;
    }

    /**
     * The first line is drawn in white as a heading, and the remaining lines in the alternate
     * colour.
     */
    private void drawToast(Graphics graphics) {
        this.drawPanel(graphics, 0, this.hintTop, 240, this.hintHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.hintLines[0], 20, this.hintTop + 8, 0);
        graphics.setColor(16771590);

        for (int i1 = 1; i1 < this.hintLines.length; ++i1) {
            graphics.drawString(this.hintLines[i1], 20, this.hintTop + 8 + i1 * rowHeight, 0);
        }
    }

    // Waits for a digit key 1-9 and hands it to the script.
    private void handleToastInput() {
        // Bit 1 << (i + 1) is digit i from mapKey; for example '3' is bit 16. The digit goes to
        // script variable 9, and digit 0 is not accepted. run routes all input here while the
        // toast is up, so nothing else moves until a digit arrives.
        for (int i1 = 1; i1 < 10; ++i1) {
            if (isPressed(1 << 1 + i1)) {
                System.out.println(i1);
                this.script.variables[9] = i1;
                this.hintVisible = false;
                this.script.waiting = false;
                return;
            }
        }
    }

    /**
     * Handles the popup before anything else in the frame: left or right flips popupConfirm, and
     * confirm closes the popup and acts on it.
     */
    private void handlePopupInput() {
        if (isPressed(16384)) {
            this.popupConfirm = !this.popupConfirm;
            return;
        }
        if (isPressed(8192)) {
            this.popupConfirm = !this.popupConfirm;
            return;
        }
        if (isPressed(32768) || isPressed(262144)) {
            // Closing a message popup in a fight ends the fight after an escape; otherwise it sets
            // the fight to state 3 from index 0 and advances the turn.
            if (this.popupType == 1) {
                this.skillOfferVisible = false;
                this.closePopup();
                if (this.state == 17 && this.fight != null) {
                    if (this.fight.escaped) {
                        this.fightEnded = true;
                        this.endFight(true);
                    } else {
                        this.fight.state = 3;
                        this.fight.nextIndex = 0;
                        this.fight.advanceTurn();
                    }
                }

                // A failed spell cost set costShortage. The paid offer for 3 of goods 9 (shortage
                // 0) or 300 coins (shortage 1) then opens over the skill screen.
                if (this.costShortage) {
                    this.offerLines = GameUtils.wrapText(font, this.shortageType == 0 ? "一元立刻获得3大法瓶" : "一元立刻获得300钱", 220);
                    this.skillOfferVisible = true;
                    this.smsResult = null;
                    clearKeys();
                    return;
                }
            } else {
                // A question answered with popupConfirm false just closes.
                if (!this.popupConfirm) {
                    this.closePopup();
                    return;
                }
                this.closePopup();
                switch (this.state) {
                    case 12: {
                        if ((this.slots[this.cursor] & 0xffff) != 0) {
                            int type;
                            // Using a type-1 item applies it, reduces the hero's count (not below
                            // 0) and removes one unit from the packed slot. When the slot's
                            // quantity reaches 0 it reads as empty.
                            if ((type = Goods.all[this.slots[this.cursor] >> 16].type) == 1) {
                                hero.applyItem(this.slots[this.cursor] >> 16, true);
                                hero.itemCounts[this.slots[this.cursor] >> 16]--;
                                if (hero.itemCounts[this.slots[this.cursor] >> 16] < 0) {
                                    hero.itemCounts[this.slots[this.cursor] >> 16] = 0;
                                }

                                this.slots[this.cursor]--;
                                // Inside a fight, using an item ends the bag and hands the turn to
                                // the enemy at once.
                                if (this.fight != null && this.bagReturnState == 17) {
                                    this.setState(this.bagReturnState);
                                    this.slots = null;
                                    this.slotInfo = null;
                                    Goods.iconCache.clear();
                                    this.equipFocus = false;
                                    this.equipIndex = 0;
                                    System.gc();
                                    this.fight.startEnemyTurn();
                                    return;
                                }
                                break;
                            }
                            // Only type 2, or type 0 with subType 1, can be discarded; anything
                            // else does nothing.
                            if (type != 2 && (type != 0 || Goods.all[this.slots[this.cursor] >>> 16].subType != 1)) {
                                break;
                            }
                            hero.itemCounts[this.slots[this.cursor] >> 16]--;
                            if (hero.itemCounts[this.slots[this.cursor] >> 16] < 0) {
                                hero.itemCounts[this.slots[this.cursor] >> 16] = 0;
                            }

                            this.slots[this.cursor]--;
                            return;
                        }
                        break;
                    }
                    case 13: {
                        // Unequipping clears the position, removes the item's effect, returns it
                        // to the hero's counts and puts it in the free slot found before the
                        // popup.
                        if (this.equipFocus) {
                            byte id = hero.equipped[this.equipSlots[this.equipIndex]];
                            this.equipInfo[this.equipIndex] = null;
                            hero.equipped[this.equipSlots[this.equipIndex]] = -1;
                            hero.applyItem(id, false);
                            hero.itemCounts[id]++;
                            this.slots[this.freeSlot] = (id << 16) + 1;
                            return;
                        }

                        // The item's subType is its equipment index. Any item already there is
                        // swapped into the same grid slot, its effect removed before the new one
                        // is applied.
                        int id = this.slots[this.cursor] >> 16;
                        int slot = Goods.all[id].subType;
                        this.slots[this.cursor] = 0;
                        if (hero.equipped[slot] != -1) {
                            byte previous = hero.equipped[slot];
                            hero.applyItem(previous, false);
                            this.equipInfo[this.equipIndex] = null;
                            this.slotInfo[this.cursor] = null;
                            this.slots[this.cursor] = (previous << 16) + 1;
                            hero.itemCounts[previous]++;
                            hero.applyItem(id, true);
                            hero.equipped[slot] = (byte) id;
                            hero.itemCounts[id]--;
                            return;
                        }
                        hero.applyItem(id, true);
                        hero.equipped[slot] = (byte) id;
                        hero.itemCounts[id]--;
                        return;
                    }
                    case 14: {
                        // Buying adds one to the hero's count and subtracts the price. The
                        // catalogue slot does not change, and the confirmation popup is a message,
                        // so the next confirm only closes it.
                        int id = this.slots[this.cursor] >> 16;
                        short cost = Goods.all[id].stats[19];
                        hero.itemCounts[id]++;
                        hero.stats[17] -= cost;
                        this.showPopup("购买成功!", 1);
                        return;
                    }
                    case 15: {
                        // Selling removes one unit, adds the sell value (stats[18]) to the coins
                        // and takes one unit from the slot.
                        int id = this.slots[this.cursor] >> 16;
                        short value = Goods.all[id].stats[18];
                        hero.itemCounts[id]--;
                        hero.stats[17] += value;
                        this.slots[this.cursor]--;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hides the popup and drops its text.
     */
    private void closePopup() {
        this.popupText = null;
        this.popupVisible = false;
        System.gc();
    }

    /**
     * Uses the menuTop computed by initMenu for the main menu, which has the same number of
     * entries.
     */
    public void drawPauseMenu(Graphics graphics) {
        clearScreen(0, graphics);
        graphics.setColor(16777215);

        for (int i1 = 0; i1 < this.pauseItems.length; ++i1) {
            graphics.drawString(this.pauseItems[i1], 120, this.menuTop + rowHeight * i1, 65);
        }

        graphics.setColor(255);
        graphics.drawString(this.pauseItems[this.pauseIndex], 120, this.menuTop + rowHeight * this.pauseIndex, 65);
        graphics.setColor(16777215);
        drawSoftKeys(graphics, "继续", "主菜单");
    }

    public void onPauseClosed() {
    }

    /**
     * The save offer, when visible, takes all input. Otherwise the pause menu moves, resumes the
     * map (262144), opens the main menu (524288), or opens the highlighted entry (32768).
     */
    private void handlePauseInput() {
        if (this.savePromptVisible) {
            if (this.savePromptStep == 0) {
                if (isPressed(4096) || isPressed(2048)) {
                    this.savePromptChoice++;
                    // There are two choices, so adding one modulo 2 toggles between them on either
                    // up or down.
                    this.savePromptChoice %= 2;
                    return;
                }
                if (isPressed(524288)) {
                    this.savePromptVisible = false;
                    this.savePromptLines = null;
                    return;
                }
                // Confirming shows the sending step and starts the sender thread; smsSending is
                // set for the repeated loop.
                if (isPressed(262144) || isPressed(32768)) {
                    this.savePromptStep = 1;
                    if (this.savePromptChoice == 0) {
                        this.savePromptLines = new String[]{"正在发送"};
                    } else {
                        this.savePromptLines = GameUtils.wrapText(font, "系统将" + this.requiredSmsCount
                                + "次发送短信，请连续确认即可开启无限次保存功能，并获500游戏币赠送!", 220);
                    }

                    new Thread() {
                        private final GameCanvas canvas;

                        {
                            canvas = GameCanvas.this;
                        }

                        public final synchronized void run() {
                            this.canvas.smsSent = false;
                            // Choice 1 sends code 110 repeatedly, numbering each message
                            // sentSmsCount + 1. It stops at the required count, on the first
                            // failure, or when the player cancels.
                            if (this.canvas.savePromptChoice != 0) {
                                while (this.canvas.sentSmsCount < this.canvas.requiredSmsCount & this.canvas.smsSending) {
                                    this.canvas.smsSent = this.canvas.sms.send(110, this.canvas.sentSmsCount + 1, !GameCanvas.debug);
                                    if (!this.canvas.smsSent) {
                                        break;
                                    }

                                    ++this.canvas.sentSmsCount;
                                    // The count is saved after every success, so a later attempt
                                    // resumes where this one stopped.
                                    this.canvas.saveSmsCount();
                                }

                                this.canvas.saveSmsCount();
                                // Stopping short of the required count reports failure even if the
                                // last message succeeded.
                                if (this.canvas.sentSmsCount < this.canvas.requiredSmsCount) {
                                    this.canvas.smsSent = false;
                                }
                            } else {
                                // Choice 0 sends one message with code 109 and sequence number 1.
                                this.canvas.smsSent = this.canvas.sms.send(109, 1, !GameCanvas.debug);
                            }

                            this.canvas.savePromptStep = 2;
                        }
                    }.start();
                    this.smsSending = true;
                    return;
                }
            } else if (this.savePromptStep == 1) {
                // Only the repeated sending (choice 1) can be cancelled, by clearing the flag the
                // loop checks.
                if (isPressed(524288) && this.savePromptChoice == 1) {
                    this.smsSending = false;
                    return;
                }
            } else if (this.savePromptStep == 2) {
                // A failure goes straight back to step 0 with the offer text, without waiting for
                // a key.
                if (!this.smsSent) {
                    this.savePromptStep = 0;
                    this.savePromptLines = GameUtils.wrapText(font, "保存进度每次1元|开启无限次保存功能4元并获赠500游戏币", 200);
                    return;
                }
                if (isPressed(262144) || isPressed(524288) || isPressed(32768)) {
                    this.savePromptVisible = false;
                    if (this.smsSent) {
                        // After success, the single-save choice saves the game now; the other
                        // choice adds 1000 coins.
                        if (this.savePromptChoice == 0) {
                            this.saveGame();
                            return;
                        }
                        hero.stats[17] += 1000;
                        return;
                    }
                }
            }
        } else {
            // Post-increment means the success box hides on the 22nd frame after it appears, about
            // 1.1 s at 50 ms per frame.
            if (this.saved && this.savedTimer++ > 20) {
                this.savedTimer = 0;
                this.saving = false;
                this.saved = false;
            }

            if (isPressed(4096)) {
                ++this.pauseIndex;
                if (this.pauseIndex == this.pauseItems.length) {
                    this.pauseIndex = 0;
                    return;
                }
            } else if (isPressed(2048)) {
                --this.pauseIndex;
                if (this.pauseIndex < 0) {
                    this.pauseIndex = this.pauseItems.length - 1;
                    return;
                }
            } else {
                // Resuming calls the onPauseClosed hook, then fades back into the map.
                if (isPressed(262144)) {
                    this.onPauseClosed();
                    this.enterMap();
                    return;
                }

                if (isPressed(524288)) {
                    this.openMenu(true);
                    return;
                }

                if (isPressed(32768)) {
                    switch (this.pauseIndex) {
                        case 0:
                            // The status screen shows experience against the amount needed for the
                            // next level.
                            this.nextLevelExp = Hero.expForLevel(hero.stats[0] + 1);
                            this.setState(9);
                            return;
                        case 1:
                            this.openEquipScreen();
                            return;
                        case 2:
                            this.openSkills(4);
                            return;
                        case 3:
                            this.openBag(4);
                            return;
                        case 4:
                            this.setTextPage(TaskManager.getActiveTasks(), 4, "任务列表");
                            return;
                        case 5:
                            // Selecting save while the success box shows just dismisses it.
                            if (this.saved) {
                                this.saving = false;
                                this.saved = false;
                                this.savedTimer = 0;
                                return;
                            }

                            if (!this.saving) {
                                // Once the flag of the NPC found by that name passes 2, saving
                                // first shows the paid offer until all required code-110 messages
                                // have been sent; before that, saving is direct.
                                if (Npc.flags[Npc.findIndex("语蓉")] > 2 && this.sentSmsCount < this.requiredSmsCount) {
                                    this.savePromptStep = 0;
                                    this.savePromptLines = GameUtils.wrapText(font,
                                            "保存进度每次1元|开启无限次保存功能4元并获赠500游戏币", 200);
                                    this.savePromptX = 0;
                                    this.savePromptHeight = this.savePromptLines.length * rowHeight + 30;
                                    this.slotImage = GameUtils.loadPng("/other/rect.png");
                                    this.selectImage = GameUtils.loadPng("/selectbutton.png");
                                    // The offer opens with the second choice (repeated messages)
                                    // preselected.
                                    this.savePromptChoice = 1;
                                    this.savePromptY = 320 - this.savePromptHeight;
                                    this.savePromptVisible = true;
                                    return;
                                }

                                this.saveGame();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Raises the saving flag and forces a paint before the writes begin, so the in-progress box is
     * on screen while they run on the loop thread. Hero, map, NPC and task state are written in
     * that order. Any exception clears both flags, so the box disappears and no success is shown.
     */
    private void saveGame() {
        this.saving = true;
        this.repaint();
        this.serviceRepaints();

        try {
            hero.save();
            map.saveState();
            Npc.saveState();
            TaskManager.save();
            this.saved = true;
        } catch (Exception exception) {
            this.saved = false;
            this.saving = false;
            exception.printStackTrace();
        }
    }

    /**
     * Fills a fixed 15-cell grid with the ids of the magic the hero knows, -1 marking empty cells.
     * A returnState of 17 allows casting from the grid; 4 only browses.
     */
    public final void openSkills(int returnState) {
        this.skillOfferVisible = false;
        this.returnState = returnState;
        // Icons are looked up into a fresh array sized to the magic table; leaving the screen
        // drops it again.
        Magic.icons = new Image[Magic.animationIds.length];
        this.gridX = 59;
        this.gridHeight = 18 * this.gridRows + (this.gridRows - 1) * 4 + 15;
        this.gridY = 299 - this.gridHeight;
        this.infoX = this.gridX;
        this.loadSlotImages();
        this.scrollRow = 0;
        this.slotCount = 15;
        this.slots = new int[this.slotCount];

        for (int i1 = 0; i1 < this.slots.length; ++i1) {
            this.slots[i1] = -1;
        }

        this.slotInfo = new String[this.slotCount][];
        this.cursor = 0;
        this.itemCount = 0;

        for (int id = 0; id < hero.magic.length; ++id) {
            if (hero.magic[id] != 0) {
                this.slots[this.itemCount] = id;
                // Descriptions are wrapped to 240 - 59 - 20 = 161 pixels, the width right of the
                // grid's left edge.
                this.slotInfo[this.itemCount++] = GameUtils.wrapText(font, Magic.describe(id), 240 - this.gridX - 20);
            }
        }

        this.setState(16);
    }

    private void drawSkills(Graphics graphics) {
        this.drawPanel(graphics, 0, 0, 240, 320);
        this.drawPanel(graphics, this.gridX, this.gridY, 121, this.gridHeight);
        graphics.setColor(16777215);
        graphics.drawImage(this.slotImage, this.infoX, this.infoY, 0);
        int cursorY = (this.cursor / 5 - this.scrollRow) * 22 + this.gridY + 8;
        int cursorX = this.cursor % 5 * 22 + this.gridX + 7;
        if (this.slots[this.cursor] != -1) {
            graphics.drawImage(Magic.icon(this.slots[this.cursor]), this.infoX + 9, this.infoY + 9, 3);
            graphics.drawString(Magic.magicNames[this.slots[this.cursor]], this.infoX + 20, this.infoY + (18 - (rowHeight - 2)), 0);

            for (int k = 0; k < this.slotInfo[this.cursor].length; ++k) {
                graphics.drawString(this.slotInfo[this.cursor][k], this.infoX, this.infoY + 22 + k * rowHeight, 0);
            }
        }

        int index = this.scrollRow * 5;
        int drawn = 0;
        for (; drawn < this.gridRows * 5 && index < this.slotCount; index++, drawn++) {
            int cellY = (index / 5 - this.scrollRow) * 22 + this.gridY + 8;
            int cellX = index % 5 * 22 + this.gridX + 7;
            graphics.drawImage(this.slotImage, cellX, cellY, 0);
            if (this.slots[index] != -1) {
                graphics.drawImage(Magic.icon(this.slots[index]), cellX + 9, cellY + 9, 3);
            }
        }

        graphics.drawImage(this.cursorImage, cursorX, cursorY, 0);
        // From the pause menu the action label is empty, because nothing can be cast there.
        if (this.returnState == 4) {
            drawSoftKeys(graphics, "", "返回");
        } else {
            drawSoftKeys(graphics, "使用", "返回");
        }

        // The paid offer panel is docked at the bottom over the grid while skillOfferVisible is
        // set.
        if (this.skillOfferVisible) {
            graphics.setClip(0, 0, 240, 320);
            int height = this.offerLines.length * rowHeight + 30;
            this.drawPanel(graphics, 0, 320 - height, 240, height);
            graphics.setColor(16777215);

            for (int k = 0; k < this.offerLines.length; ++k) {
                graphics.drawString(this.offerLines[k], 10, 320 - height + 8 + k * rowHeight, 0);
            }

            drawSoftKeys(graphics, "确定", null);
        }
    }

    /**
     * While the offer panel is up it takes all keys. Confirm buys (or closes the result), and
     * 524288 closes the offer.
     */
    private void handleSkillsInput() {
        if (this.skillOfferVisible) {
            if (this.smsResult != null) {
                if (isPressed(262144) || isPressed(32768)) {
                    this.skillOfferVisible = false;
                    return;
                }
            } else {
                if (isPressed(262144) || isPressed(32768)) {
                    // Shortage 0 becomes option 12 (code 113, three of goods 9); shortage 1
                    // becomes 13 (code 114, 500 coins).
                    this.smsOption = 12 + this.shortageType;
                    new Thread() {
                        private final GameCanvas canvas;

                        {
                            canvas = GameCanvas.this;
                        }

                        public final synchronized void run() {
                            // Same send-and-reward routine as the other option threads, entered at
                            // option 12 or 13.
                            int code = this.canvas.smsOption + 101;
                            boolean sent = this.canvas.sms.send(code, 1, !GameCanvas.debug);
                            if (sent) {
                                switch (this.canvas.smsOption) {
                                    case 0:
                                        for (int count = 0; count < 3; ++count) {
                                            if (GameCanvas.hero.canAddWeight(6, 1)) {
                                                GameCanvas.hero.itemCounts[6]++;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (GameCanvas.hero.stats[0] < 60) {
                                            GameCanvas.hero.stats[0]++;
                                            GameCanvas.hero.recalcStats();
                                        }
                                        break;
                                    case 2:
                                        GameCanvas.hero.stats[17] += 300;
                                        break;
                                    case 3:
                                        for (int count = 0; count < 3; ++count) {
                                            if (GameCanvas.hero.canAddWeight(9, 1)) {
                                                GameCanvas.hero.itemCounts[9]++;
                                            }
                                        }
                                        break;
                                    case 4:
                                        GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                        this.canvas.reviveVisible = false;
                                        if (this.canvas.music != null) {
                                            this.canvas.music.play();
                                        }
                                        break;
                                    case 5:
                                        GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                        this.canvas.reviveVisible = false;
                                        GameCanvas.hero.stats[17] += 300;
                                        if (this.canvas.music != null) {
                                            this.canvas.music.play();
                                        }
                                        break;
                                    case 6:
                                        if (GameCanvas.hero.stats[0] < 60) {
                                            GameCanvas.hero.stats[0]++;
                                            GameCanvas.hero.recalcStats();
                                        }
                                        this.canvas.reviveVisible = false;
                                        if (this.canvas.music != null) {
                                            this.canvas.music.play();
                                        }
                                        break;
                                    case 7:
                                        GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                        this.canvas.reviveVisible = false;
                                        if (this.canvas.music != null) {
                                            this.canvas.music.play();
                                        }

                                        for (int count = 0; count < 3; ++count) {
                                            if (GameCanvas.hero.canAddWeight(9, 1)) {
                                                GameCanvas.hero.itemCounts[9]++;
                                            }
                                        }
                                        break;
                                    case 12:
                                        for (int count = 0; count < 3; ++count) {
                                            if (GameCanvas.hero.canAddWeight(9, 1)) {
                                                GameCanvas.hero.itemCounts[9]++;
                                            }
                                        }

                                        this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                        break;
                                    case 13:
                                        GameCanvas.hero.stats[17] += 500;
                                        this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                        break;
                                    case 14:
                                        GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                        this.canvas.fight.dialogLines = new String[]{"成功 share.example分享"};
                                        break;
                                    case 15:
                                        TaskManager.states[33] = 1;
                                        this.canvas.offerLines = GameUtils.wrapText(GameCanvas.font, "提示:之桃乃桃花仙子,到念春园西北的桃树林看看!", 220);
                                        break;
                                    default:
                                        break;
                                }

                                this.canvas.smsResult = "成功 share.example分享";
                                return;
                            }

                            if (this.canvas.smsOption > 11) {
                                if (this.canvas.smsOption == 14) {
                                    if (this.canvas.fight != null) {
                                        this.canvas.fight.dialogLines = new String[]{"发送失败"};
                                    }
                                } else {
                                    this.canvas.offerLines = new String[]{"发送失败"};
                                }
                            }

                            this.canvas.smsResult = "发送失败";
                        }
                    }.start();
                    return;
                }
                if (isPressed(524288)) {
                    this.skillOfferVisible = false;
                }
            }
            return;
        }

        // Leaving releases the slot arrays and the icon array before returning.
        if (isPressed(524288)) {
            this.setState(this.returnState);
            this.slots = null;
            this.slotInfo = null;
            Magic.icons = null;
            this.equipIndex = 0;
            System.gc();
        } else if (isPressed(2048)) {
            if (this.cursor - 5 >= 0) {
                this.cursor -= 5;
            }
        } else if (isPressed(4096)) {
            if (this.cursor + 5 < this.slotCount) {
                this.cursor += 5;
            }
        } else if (isPressed(16384)) {
            if (this.cursor + 1 < this.slotCount) {
                ++this.cursor;
            }
        } else if (isPressed(8192)) {
            if (this.cursor - 1 >= 0) {
                --this.cursor;
            }
        } else if (isPressed(128)) {
            this.cursor = (this.cursor + 5) / 5 * 5 - 1;
            if (this.cursor > this.slotCount - 1) {
                this.cursor = this.slotCount - 1;
            }
        } else if (isPressed(32)) {
            this.cursor = this.cursor / 5 * 5;
        } else if (this.returnState == 17 && (isPressed(262144) || isPressed(32768)) && this.slots[this.cursor] != -1) {
            this.shortageType = 0;
            this.costShortage = false;
            int statIndex;
            // Each spell names up to two stats it consumes; indexOfStat returns -1 for a name with
            // no matching stat, and that cost is skipped. Falling short shows "<stat>不够!" and
            // records which cost failed for the follow-up offer.
            if ((statIndex = Hero.indexOfStat(Magic.consumeStat1[this.slots[this.cursor]])) != -1
                    && hero.stats[statIndex] < Magic.consumeAmount1[this.slots[this.cursor]]) {
                this.showPopup(Magic.consumeStat1[this.slots[this.cursor]] + "不够!", 1);
                this.shortageType = 0;
                this.costShortage = true;
                return;
            }

            if ((statIndex = Hero.indexOfStat(Magic.consumeStat2[this.slots[this.cursor]])) != -1
                    && hero.stats[statIndex] < Magic.consumeAmount2[this.slots[this.cursor]]) {
                this.showPopup(Magic.consumeStat2[this.slots[this.cursor]] + "不够!", 1);
                this.shortageType = 1;
                this.costShortage = true;
                return;
            }

            // The chosen id is read before slots is released, so startMagic gets the right spell.
            if (this.slots[this.cursor] != -1 && this.fight != null) {
                this.setState(this.returnState);
                this.slotInfo = null;
                Magic.icons = null;
                this.equipIndex = 0;
                this.fight.startMagic(this.slots[this.cursor]);
                this.slots = null;
            }
        }

        // With 15 cells and 3 visible rows the upper bound is 3 - 3 = 0, so the grid never
        // scrolls: cursor 12 gives row 1, which is clamped back to 0.
        int row;
        if ((row = this.cursor / 5 - 1) < 0) {
            row = 0;
        } else if (row + this.gridRows > 3) {
            row = 3 - this.gridRows;
        }

        this.scrollRow = row;
    }

    /**
     * The game loop. Each frame latches the keys, runs one update, repaints synchronously, and
     * sleeps so that a frame takes at least 50 ms. Exceptions from an update are printed and the
     * loop continues.
     */
    public final void run() {
        while (!this.quit) {
            long start = System.currentTimeMillis();
            // While paused, or while a paint is still running, the loop goes round again at once
            // without advancing the frame or sleeping.
            if (this.paused || !this.paintDone) {
                continue;
            }

            frameCount += 1L;
            latchKeys();
            // Input priority: an open popup, then the toast, then the animation overlay; the
            // state's own update runs only when none of them is showing.
            if (this.popupVisible) {
                this.handlePopupInput();
            } else if (this.hintVisible) {
                this.handleToastInput();
            } else if (this.overlayVisible) {
                this.updateOverlay();
            } else {
                try {
                    switch (this.state) {
                        case 0: {
                            // The logo track is started with loop argument 1 each frame, and
                            // finishLogo runs once it reports finished.
                            this.logo.startTrack(0, 1);
                            if (this.logo.isTrackFinished(0)) {
                                this.finishLogo();
                            }
                            break;
                        }
                        case 1: {
                            if (anyKeyHeld()) {
                                this.openMenu(false);
                            }
                            break;
                        }
                        case 2: {
                            this.updateMenu();
                            break;
                        }
                        case 3: {
                            // During a fade only the fade and the sprite order advance; sprites
                            // and scripts stay still.
                            if (!this.fadeDone) {
                                this.updateFade();
                                this.rebuildSpriteOrder();
                                break;
                            }

                            if (this.dialogVisible) {
                                this.updateDialog();
                            } else if (!this.giftVisible && !this.storyVisible && !this.reviveVisible) {
                                // Hint offer: with a result shown, confirm closes it; otherwise
                                // confirm buys the hint and 524288 closes the offer.
                                if (this.hintOfferVisible) {
                                    if (this.smsResult != null) {
                                        if (isPressed(262144) || isPressed(32768)) {
                                            this.hintOfferVisible = false;
                                        }
                                    } else if (!isPressed(262144) && !isPressed(32768)) {
                                        if (isPressed(524288)) {
                                            this.hintOfferVisible = false;
                                        }
                                    } else {
                                        // Option 15 sends code 116 and, on success, stores the
                                        // hint text and marks task 33.
                                        this.smsOption = 15;
                                        new Thread() {
                                            private final GameCanvas canvas;

                                            {
                                                canvas = GameCanvas.this;
                                            }

                                            public final synchronized void run() {
                                                // Same send-and-reward routine as the other option
                                                // threads, entered at option 15.
                                                int code = this.canvas.smsOption + 101;
                                                boolean sent = this.canvas.sms.send(code, 1, !GameCanvas.debug);
                                                if (sent) {
                                                    switch (this.canvas.smsOption) {
                                                        case 0:
                                                            for (int count = 0; count < 3; ++count) {
                                                                if (GameCanvas.hero.canAddWeight(6, 1)) {
                                                                    GameCanvas.hero.itemCounts[6]++;
                                                                }
                                                            }
                                                            break;
                                                        case 1:
                                                            if (GameCanvas.hero.stats[0] < 60) {
                                                                GameCanvas.hero.stats[0]++;
                                                                GameCanvas.hero.recalcStats();
                                                            }
                                                            break;
                                                        case 2:
                                                            GameCanvas.hero.stats[17] += 300;
                                                            break;
                                                        case 3:
                                                            for (int count = 0; count < 3; ++count) {
                                                                if (GameCanvas.hero.canAddWeight(9, 1)) {
                                                                    GameCanvas.hero.itemCounts[9]++;
                                                                }
                                                            }
                                                            break;
                                                        case 4:
                                                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                                            this.canvas.reviveVisible = false;
                                                            if (this.canvas.music != null) {
                                                                this.canvas.music.play();
                                                            }
                                                            break;
                                                        case 5:
                                                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                                            this.canvas.reviveVisible = false;
                                                            GameCanvas.hero.stats[17] += 300;
                                                            if (this.canvas.music != null) {
                                                                this.canvas.music.play();
                                                            }
                                                            break;
                                                        case 6:
                                                            if (GameCanvas.hero.stats[0] < 60) {
                                                                GameCanvas.hero.stats[0]++;
                                                                GameCanvas.hero.recalcStats();
                                                            }
                                                            this.canvas.reviveVisible = false;
                                                            if (this.canvas.music != null) {
                                                                this.canvas.music.play();
                                                            }
                                                            break;
                                                        case 7:
                                                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                                            this.canvas.reviveVisible = false;
                                                            if (this.canvas.music != null) {
                                                                this.canvas.music.play();
                                                            }

                                                            for (int count = 0; count < 3; ++count) {
                                                                if (GameCanvas.hero.canAddWeight(9, 1)) {
                                                                    GameCanvas.hero.itemCounts[9]++;
                                                                }
                                                            }
                                                            break;
                                                        case 12:
                                                            for (int count = 0; count < 3; ++count) {
                                                                if (GameCanvas.hero.canAddWeight(9, 1)) {
                                                                    GameCanvas.hero.itemCounts[9]++;
                                                                }
                                                            }

                                                            this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                                            break;
                                                        case 13:
                                                            GameCanvas.hero.stats[17] += 500;
                                                            this.canvas.offerLines = new String[]{"成功 share.example分享"};
                                                            break;
                                                        case 14:
                                                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                                                            this.canvas.fight.dialogLines = new String[]{"成功 share.example分享"};
                                                            break;
                                                        case 15:
                                                            TaskManager.states[33] = 1;
                                                            this.canvas.offerLines = GameUtils.wrapText(GameCanvas.font, "提示:之桃乃桃花仙子,到念春园西北的桃树林看看!", 220);
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    this.canvas.smsResult = "成功 share.example分享";
                                                    return;
                                                }

                                                if (this.canvas.smsOption > 11) {
                                                    if (this.canvas.smsOption == 14) {
                                                        if (this.canvas.fight != null) {
                                                            this.canvas.fight.dialogLines = new String[]{"发送失败"};
                                                        }
                                                    } else {
                                                        this.canvas.offerLines = new String[]{"发送失败"};
                                                    }
                                                }

                                                this.canvas.smsResult = "发送失败";
                                            }
                                        }.start();
                                    }

                                    // Wiping the snapshot stops a back key that just closed the
                                    // offer from also reaching the hint trigger below in this
                                    // frame, which would open the offer again.
                                    clearKeys();
                                } else {
                                    // Normal play: re-sort by y, then update and animate every
                                    // sprite in the new order.
                                    this.rebuildSpriteOrder();

                                    for (spriteIndex = 0; spriteIndex < sprites.size(); ++spriteIndex) {
                                        MapObject mapObject = (MapObject) sprites.elementAt(spriteIndex);
                                        mapObject.update();
                                        mapObject.animate();
                                    }

                                    // Script variable 5 enables walker spawning, with variable 6
                                    // as the monster limit.
                                    if (this.script.variables[5] != 0) {
                                        this.spawnWalker();
                                    }
                                }
                            }

                            // The map name stays up for 5 seconds after the map becomes ready.
                            if (this.mapNameTime != -1L && System.currentTimeMillis() - this.mapNameTime >= 5000L) {
                                this.mapNameTime = -1L;
                            }

                            // The script advances every map frame, even while a dialog or panel is
                            // open.
                            this.script.update();
                            // While the NPC flags and task state match the prompt paint shows,
                            // 524288 opens the paid hint offer.
                            if (isPressed(524288) && Npc.flags[14] == 7 && Npc.flags[9] == 4 && TaskManager.states[33] == 0) {
                                this.offerLines = GameUtils.wrapText(font, "一元立刻知晓之桃所在", 220);
                                this.hintOfferVisible = true;
                                this.smsResult = null;
                            }
                            break;
                        }
                        case 4: {
                            this.handlePauseInput();
                            break;
                        }
                        case 5: {
                            this.updateSettings();
                            break;
                        }
                        case 6: {
                            this.handleTextPageInput();
                            break;
                        }
                        case 8: {
                            // The script keeps running while loading; updateLoading handles the
                            // end of loading.
                            this.updateLoading();
                            if (!this.loadFinished) {
                                this.script.update();
                            }
                            break;
                        }
                        case 9: {
                            this.handleStatusInput();
                            break;
                        }
                        case 10: {
                            this.scrollCredits();
                            break;
                        }
                        case 11: {
                            this.updateMessage();
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            this.handleBagInput();
                            break;
                        }
                        case 16: {
                            this.handleSkillsInput();
                            break;
                        }
                        case 17: {
                            if (this.fight != null) {
                                this.fight.update();
                            }
                            break;
                        }
                        case 18: {
                            this.updateEnding();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed;
            // A frame that took 18 ms sleeps the remaining 32; a frame over 50 ms does not sleep
            // at all.
            if ((elapsed = System.currentTimeMillis() - start) < 50L) {
                sleepMillis(50L - elapsed);
            }
        }

        // Reached only after quit is set; it tells the MIDlet to shut down.
        GameMIDlet.instance.notifyDestroyed();
    }

    /**
     * Starts a fade-in on the map: both bars begin fully closed at 160 and shrink.
     */
    private void enterMap() {
        this.setState(3);
        this.fadingIn = true;
        this.fadeHeight = 160;
        this.fadeDone = false;
    }

    /**
     * Starts a fade-out: the bars grow from 0, and the action runs once they meet.
     */
    protected final void startTransition(int action) {
        this.fadingIn = false;
        this.fadeHeight = 0;
        this.fadeDone = false;
        this.fadeAction = action;
    }

    /**
     * Moves the bars 13 pixels per frame. A fade-in goes 160, 147, ... 4, -9 and finishes on the
     * 14th call; a fade-out goes 0, 13, ... 156, 169 and also finishes on the 14th. Completion
     * clears the keys so input during the fade is dropped.
     */
    private final void updateFade() {
        if (this.fadingIn) {
            if (this.fadeHeight <= 0) {
                this.fadeDone = true;
                clearKeys();
                // Map music resumes only when a fade-in ends.
                if (this.music != null) {
                    this.music.play();
                }
            } else {
                this.fadeHeight -= 13;
            }
        } else if (this.fadeHeight >= 160) {
            this.fadeDone = true;
            clearKeys();
        } else {
            this.fadeHeight += 13;
        }

        // Fade-out actions: 1 opens the pause menu, 2 the main menu. 3 marks a warp and runs the
        // same loader as the menu, so resetWorld keeps the hero and only changes the map.
        if (this.fadeDone && !this.fadingIn) {
            if (this.fadeAction == 1) {
                this.openPauseMenu();
                return;
            }

            if (this.fadeAction == 2) {
                this.openMenu(true);
                return;
            }

            if (this.fadeAction == 3) {
                this.warping = true;
                this.setState(8);
                new Thread() {
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                    }

                    public final void run() {
                        try {
                            this.canvas.loadingTip = GameUtils.randomInRange(1, 3) > 1 ? "按右软键获得道具!" : "按右软键获得物品!";
                            this.canvas.script.variables[12] = 0;
                            AnimationSet.imageCache.clear();
                            this.canvas.loadingAnim = new AnimationSet("/load.bin");
                            this.canvas.resetWorld();
                            this.canvas.script.runScript("/script/load.scr");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Overridable hook used by fade action 1; the default just enters state 4.
     */
    public void openPauseMenu() {
        this.setState(4);
    }

    /**
     * Fills fadeHeight pixels from the top and from the bottom; at 160 the two bars meet.
     */
    private void drawFade(Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, this.fadeHeight);
        graphics.fillRect(0, 320 - this.fadeHeight, 240, this.fadeHeight);
    }

    /**
     * Interruptions and other exceptions end the sleep early without being reported.
     */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the world on a loader thread. It clears the sprites and decor images, then sets up
     * the hero according to warping and newGame. It then re-adds the hero, places it, loads the
     * map from spawnInfo and sets the camera. Progress steps and 50 ms pauses let the loading bar
     * advance visibly, and onGameReady runs last.
     */
    final void resetWorld() {
        sprites.removeAllElements();
        Decor.images.clear();
        instance.script.variables[10] = 0;
        System.gc();
        // The tile map object is created once and reused by later loads.
        if (map == null) {
            map = new TileMap();
        }

        this.loadProgress = 1;
        sleepMillis(50L);
        // A warp keeps the current hero. Otherwise a new game resets it, and a load reads the
        // save.
        if (!this.warping) {
            if (this.newGame) {
                if (hero == null) {
                    hero = new StoryEvents();
                }

                hero.initStats();
                this.script.variables[12] = 0;
                this.script.variables[11] = 0;
                this.dialogVisible = false;
                // A new game starts in map 3 with the camera at (192, 0) and the hero on tile (17,
                // 10) facing 2; the field's initial value differs only in camera y.
                this.spawnInfo = new int[]{3, 192, 0, 17, 10, 2};
                // A fresh flag array for every NPC type wipes all story flags.
                Npc.flags = new byte[Npc.animFiles.length];
            } else {
                if (hero == null) {
                    hero = new StoryEvents();
                }

                // Loading reads hero, map, NPC and task state. If any of them throws, everything
                // falls back to the new-game setup.
                try {
                    hero.load();
                    TileMap.loadState();
                    Npc.loadState();
                    TaskManager.restore();
                } catch (Exception exception) {
                    hero.initStats();
                    this.script.variables[12] = 0;
                    this.script.variables[11] = 0;
                    this.dialogVisible = false;
                    this.spawnInfo = new int[]{3, 192, 0, 17, 10, 2};
                    Npc.flags = new byte[Npc.animFiles.length];
                }

                // Run after either path of a non-warp load, whether the save was read or the
                // fallback used.
                hero.refreshFromBase();
            }
        }

        this.loadProgress = 4;
        sleepMillis(50L);
        // Clearing again drops anything added while the hero was being set up, so the hero is the
        // only sprite before the map loads.
        sprites.removeAllElements();
        System.gc();
        sprites.addElement(hero);
        this.loadProgress = 5;
        sleepMillis(50L);
        // spawnInfo entries 3 to 5 give the tile and facing; entry 0 is the map and entries 1 and
        // 2 the camera pixels.
        hero.placeAt(this.spawnInfo[3], this.spawnInfo[4], this.spawnInfo[5]);
        this.loadProgress = 6;
        this.loadProgress = 7;
        sleepMillis(50L);
        map.loadMap(this.spawnInfo[0]);
        this.loadProgress = 9;
        sleepMillis(50L);
        map.cameraX = this.spawnInfo[1];
        this.loadProgress = 10;
        map.cameraY = this.spawnInfo[2];
        // Clearing loading lets the main menu start another load; the map-name timer starts now.
        this.loading = false;
        this.mapNameTime = System.currentTimeMillis();
        this.onGameReady();
    }

    /**
     * Called at the end of every world reset, on the loader thread, after the hero is placed and
     * the map loaded.
     */
    public abstract void onGameReady();

    public void forceGc() {
        System.gc();
    }

    /**
     * Shows 10 lines per page starting at y = 35; the right soft label shows the page as
     * "current/total".
     */
    private void drawTextPage(Graphics graphics) {
        this.drawPanel(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        if (this.pageTitle != null) {
            graphics.drawString(this.pageTitle, 120, titleY, 65);
        }

        graphics.setColor(255, 255, 255);
        int first = this.pageIndex * 10;
        for (int k = 0; k < 10 && first + k < this.pageLines.length; ++k) {
            graphics.drawString(this.pageLines[k + first], 15, 35 + rowHeight * k, 0);
        }

        drawSoftKeys(graphics, "确定", (this.pageIndex + 1) + "/" + (this.pageCount + 1));
    }

    /**
     * 4096 and 2048 turn pages, clamped to the first and last page. Confirm returns to returnState
     * and releases a waiting script.
     */
    private void handleTextPageInput() {
        if (isPressed(4096)) {
            ++this.pageIndex;
            if (this.pageIndex >= this.pageCount + 1) {
                this.pageIndex = this.pageCount;
            }
        } else if (isPressed(2048)) {
            --this.pageIndex;
            if (this.pageIndex <= 0) {
                this.pageIndex = 0;
            }
        } else if (isPressed(32768) || isPressed(262144)) {
            this.setState(this.returnState);
            this.pageLines = null;
            this.pageIndex = 0;
            this.script.waiting = false;
            System.gc();
        }
    }

    // Sorts the sprite list so that sprites lower on the screen are drawn last.
    private void rebuildSpriteOrder() {
        int size;
        if ((size = sprites.size()) == 0) {
            return;
        }

        // Copies into an array, sorts it by descending y, then appends it back in reverse, so the
        // list ends up ascending. Sprites with y values 50, 10, 30 are sorted to 50, 30, 10 and
        // stored as 10, 30, 50, so the lowest on screen is drawn last.
        this.sortBuffer = new MapObject[size];
        sprites.copyInto(this.sortBuffer);
        this.sortSprites(0, size - 1);
        sprites.removeAllElements();

        for (int i1 = this.sortBuffer.length - 1; i1 >= 0; --i1) {
            sprites.addElement(this.sortBuffer[i1]);
        }

        // The temporary array is dropped after each sort.
        this.sortBuffer = null;
    }

    // Quicksort by y, descending.
    private void sortSprites(int low, int high) {
        int left = low;
        int right = high;
        // Partitions around the y of the first element. The left scan skips larger values and the
        // right scan skips smaller ones, so equal values are swapped and both scans stop at the
        // pivot.
        int pivot = this.sortBuffer[left].y;

        while (left < right) {
            for (; this.sortBuffer[left].y > pivot; ++left) {
            }

            for (; this.sortBuffer[right].y < pivot; --right) {
            }

            if (left <= right) {
                MapObject mapObject = this.sortBuffer[left];
                this.sortBuffer[left] = this.sortBuffer[right];
                this.sortBuffer[right] = mapObject;
                ++left;
                --right;
            }
        }

        // Recurses into whichever side still has more than one element.
        if (right > low) {
            this.sortSprites(low, right);
        }

        if (left < high) {
            this.sortSprites(left, high);
        }
    }

    /**
     * Each listed stat is drawn as "name:value". HP-like stat 2 adds "/stats[3]", stat 4 adds
     * "/stats[5]", and experience (stat 1) adds "/nextLevelExp"; for example "名:45/120".
     */
    private void drawStatus(Graphics graphics) {
        clearScreen(0, graphics);
        this.drawPanel(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("状态", 120, titleY, 65);

        for (int i1 = 0; i1 < this.shownStats.length; ++i1) {
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer(Hero.statNames[this.shownStats[i1]])).append(':');
            stringBuffer.append(hero.stats[this.shownStats[i1]]);
            if (this.shownStats[i1] == 2) {
                stringBuffer.append("/" + hero.stats[3]);
            } else if (this.shownStats[i1] == 4) {
                stringBuffer.append("/" + hero.stats[5]);
            } else if (this.shownStats[i1] == 1) {
                stringBuffer.append("/" + this.nextLevelExp);
            }

            graphics.drawString(stringBuffer.toString(), 20, 30 + i1 * rowHeight, 0);
        }

        drawSoftKeys(graphics, "确定", "");
    }

    /**
     * Confirm returns to the pause menu.
     */
    private void handleStatusInput() {
        if (isPressed(262144) || isPressed(32768)) {
            this.setState(4);
        }
    }

    /**
     * Starts vertical credits that enter from y = 300 and scroll until the last line has moved up
     * to y = 20.
     */
    public final void showCredits(String text, int returnState, boolean skippable) {
        this.returnState = returnState;
        this.skippable = skippable;
        this.pageLines = GameUtils.wrapText(font, text, 210);
        this.scrollY = 300;
        // With 30 lines at a rowHeight of 14 the end is -420 + 20 = -400, reached after 700
        // frames, about 35 seconds.
        this.scrollEnd = -(this.pageLines.length * rowHeight) + 20;
        this.setState(10);
    }

    private void drawCredits(Graphics graphics) {
        clearScreen(0, graphics);
        graphics.setColor(16777215);
        // The clip keeps the text inside the band from y = 20 to y = 300.
        graphics.setClip(0, 20, 240, 280);

        for (int i1 = 0; i1 < this.pageLines.length; ++i1) {
            graphics.drawString(this.pageLines[i1], 15, this.scrollY + i1 * rowHeight, 0);
        }

        if (this.skippable) {
            graphics.setClip(0, 300, 240, 20);
            drawSoftKeys(graphics, "跳过", "");
        }
    }

    /**
     * Post-decrement compares the old value, so the last frame drawn is at scrollEnd. If
     * skippable, 262144 ends early; either way the script resumes.
     */
    private void scrollCredits() {
        if (this.scrollY-- <= this.scrollEnd || this.skippable && isPressed(262144)) {
            this.setState(this.returnState);
            this.script.waiting = false;
        }
    }

    public void drawEnding(Graphics graphics) {
    }

    /**
     * Moves the ending image up one pixel per frame until it has fully left the top, then returns
     * and releases the script; endingImage must be set before state 18 starts.
     */
    private void updateEnding() {
        --this.endingY;
        if (this.endingY <= -this.endingImage.getHeight()) {
            this.setState(this.returnState);
            this.script.waiting = false;
        }
    }

    /**
     * Shows centred text for three seconds, then returns to returnState.
     */
    public final void showMessage(String text, int returnState) {
        this.returnState = returnState;
        this.pageLines = GameUtils.wrapText(font, text, 210);
        // Vertically centred: 4 lines at a rowHeight of 14 start at (320 - 56) >> 1 = 132.
        this.scrollY = 320 - this.pageLines.length * rowHeight >> 1;
        this.messageTime = System.currentTimeMillis();
        this.setState(11);
    }

    private void drawMessage(Graphics graphics) {
        clearScreen(0, graphics);
        graphics.setColor(16777215);

        for (int i1 = 0; i1 < this.pageLines.length; ++i1) {
            graphics.drawString(this.pageLines[i1], 120, this.scrollY + i1 * rowHeight, 65);
        }
    }

    /**
     * Timed from showMessage, so the message lasts 3 seconds whatever keys are pressed.
     */
    private void updateMessage() {
        if (System.currentTimeMillis() - this.messageTime > 3000L) {
            this.script.waiting = false;
            this.setState(this.returnState);
        }
    }

    /**
     * Schedules a map change. The camera is given in tiles and stored in pixels: column 12 becomes
     * 12 << 4 = 192. The music is stopped and dropped, and fade action 3 loads the map once the
     * screen is dark.
     */
    public final synchronized void setPlayerPosition(int mapId, int cameraCol, int cameraRow, int heroCol, int heroRow, int facing) {
        this.spawnInfo = new int[]{mapId, cameraCol << 4, cameraRow << 4, heroCol, heroRow, facing};
        if (this.music != null) {
            this.music.stop();
        }

        this.music = null;
        this.startTransition(3);
    }

    /**
     * Moves the first NPC of the named type to a tile inside the map. Its old tile gets back the
     * saved word, and the new one gets the top-bit mark that addNpc sets.
     */
    public static void moveNpc(String name, int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < map.colCount && tileY < map.rowCount) {
            int typeIndex;
            if ((typeIndex = Npc.findIndex(name)) >= 0 && typeIndex < Npc.ids.length) {
                for (int i2 = 0; i2 < sprites.size(); ++i2) {
                    Npc npc;
                    if (sprites.elementAt(i2) instanceof Npc && (npc = (Npc) sprites.elementAt(i2)).typeIndex == typeIndex) {
                        map.map[npc.y >> 4][npc.x >> 4] = npc.savedTile;
                        // Positions are tile centres in pixels: tile 5 becomes 5 * 16 + 8 = 88.
                        npc.x = (tileX << 4) + 8;
                        npc.y = (tileY << 4) + 8;
                        // XOR with Integer.MIN_VALUE flips only the top bit of the tile word.
                        map.map[npc.y >> 4][npc.x >> 4] ^= -2147483648;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Restores the tile under the first NPC of the named type, then destroys it; other NPCs of
     * that type stay.
     */
    public static void removeNpc(String name) {
        int typeIndex;
        if ((typeIndex = Npc.findIndex(name)) >= 0 && typeIndex < Npc.ids.length) {
            for (int i1 = 0; i1 < sprites.size(); ++i1) {
                Npc npc;
                if (sprites.elementAt(i1) instanceof Npc && (npc = (Npc) sprites.elementAt(i1)).typeIndex == typeIndex) {
                    map.map[npc.y >> 4][npc.x >> 4] = npc.savedTile;
                    npc.destroy();
                    return;
                }
            }
        }
    }

    /**
     * Calls onRemove on every monster of the named type. Walking backwards keeps the scan correct
     * if onRemove removes the monster from the list.
     */
    public static void removeMonsters(String name) {
        int typeIndex;
        if ((typeIndex = Monster.findIndex(name)) >= 0 && typeIndex < Npc.ids.length) {
            for (int i1 = sprites.size() - 1; i1 >= 0; --i1) {
                Monster monster;
                if (sprites.elementAt(i1) instanceof Monster && (monster = (Monster) sprites.elementAt(i1)).typeIndex == typeIndex) {
                    monster.onRemove();
                }
            }
        }
    }

    /**
     * Calls releaseAssets on every monster. Walking backwards keeps the scan correct if that
     * removes entries.
     */
    public static void removeAllMonsters() {
        for (int i1 = sprites.size() - 1; i1 >= 0; --i1) {
            if (sprites.elementAt(i1) instanceof Monster) {
                Monster monster = (Monster) sprites.elementAt(i1);
                monster.releaseAssets();
            }
        }
    }

    /**
     * Spawns a monster of the named type at a tile and adds it to the sprite list; negative tiles
     * are ignored.
     */
    public static void addWalker(String name, int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0) {
            Monster walker = Monster.spawn(name, tileX, tileY);
            sprites.addElement(walker);
        }
    }

    /**
     * Sets the state field of the first NPC of the named type.
     */
    public static void setSpriteFrame(String name, int frame) {
        int typeIndex;
        if ((typeIndex = Npc.findIndex(name)) >= 0 && typeIndex < Npc.ids.length) {
            for (int i2 = 0; i2 < sprites.size(); ++i2) {
                Npc npc;
                if (sprites.elementAt(i2) instanceof Npc && (npc = (Npc) sprites.elementAt(i2)).typeIndex == typeIndex) {
                    npc.state = frame;
                    return;
                }
            }
        }
    }

    /**
     * Spawns an NPC on a tile inside the map. The NPC keeps the original tile word so a later move
     * or removal can restore it, and the tile gets its top bit flipped.
     */
    public static void addNpc(String name, int tileX, int tileY, int facing) {
        if (tileX >= 0 && tileY >= 0 && tileX < map.colCount && tileY < map.rowCount) {
            Npc npc;
            (npc = Npc.spawn(name, tileX, tileY, facing)).savedTile = map.map[tileY][tileX];
            map.map[tileY][tileX] ^= -2147483648;
            sprites.addElement(npc);
        }
    }

    public static void placeHero(int tileX, int tileY, int facing) {
        hero.placeAt(tileX, tileY, facing);
    }

    /**
     * Acts only while the map holds fewer monsters than script variable 6; it then picks a random
     * tile clear of the map border.
     */
    private void spawnWalker() {
        if (countMonsters(-1) < this.script.variables[6]) {
            int tileX = GameUtils.randomInRange(4, map.colCount - 3);
            int tileY = GameUtils.randomInRange(4, map.rowCount - 3);
            if (map.map[tileY][tileX] > 0 && Math.abs((tileX << 4) - hero.x) <= 16) {
                Math.abs((tileY << 4) - hero.y);
            }
        }
    }

    /**
     * A type of -1 counts every monster; any other value counts only that type index.
     */
    private static int countMonsters(int type) {
        int count = 0;

        for (int i2 = 0; i2 < sprites.size(); ++i2) {
            if (sprites.elementAt(i2) instanceof Monster) {
                Monster monster = (Monster) sprites.elementAt(i2);
                if (type == -1) {
                    ++count;
                } else if (monster.typeIndex == type) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Draws the framed panel used by every menu: an outer gold line, a darker double line and a
     * black inner line, each inset 9 pixels from the corners. The fill sits inside a 4-pixel
     * border, and the same 9x9 corner piece is drawn at all four corners with a different
     * transform code each. Depends on cornerImage, loaded in init.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(248, 188, 64);
        graphics.drawLine(x + 9, y, x + width - 9, y);
        graphics.drawLine(x, y + 9, x, y + height - 9);
        graphics.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
        graphics.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
        graphics.setColor(152, 112, 0);
        graphics.drawRect(x + 9, y + 1, width - 18, 1);
        graphics.drawRect(x + 1, y + 9, 1, height - 18);
        graphics.drawRect(x + width - 3, y + 9, 1, height - 18);
        graphics.drawRect(x + 9, y + height - 3, width - 18, 1);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(x + 9, y + 3, x + width - 9, y + 3);
        graphics.drawLine(x + 3, y + 9, x + 3, y + height - 9);
        graphics.drawLine(x + width - 4, y + 9, x + width - 4, y + height - 9);
        graphics.drawLine(x + 9, y + height - 4, x + width - 9, y + height - 4);
        graphics.setColor(56, 40, 56);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        GameUtils.drawTransformedRegion(graphics, this.cornerImage, x, y, 0, 0, 9, 9, 0);
        GameUtils.drawTransformedRegion(graphics, this.cornerImage, x + width - 9, y, 0, 0, 9, 9, 5);
        GameUtils.drawTransformedRegion(graphics, this.cornerImage, x, y + height - 9, 0, 0, 9, 9, 1);
        GameUtils.drawTransformedRegion(graphics, this.cornerImage, x + width - 9, y + height - 9, 0, 0, 9, 9, 7);
        // Leaves the clip at full screen, so callers can draw anywhere afterwards.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Loads and shows an animation over everything. While visible it takes the input in run, and
     * when it ends the waiting script is released.
     */
    public final void showOverlay(int mode, int loop, int track, String filePath) {
        this.overlayAnim = new AnimationSet(filePath);
        this.overlayMode = mode;
        this.overlayTrack = track;
        this.overlayLoop = loop;
        this.overlayVisible = true;
    }

    private void drawOverlay(Graphics graphics) {
        // Mode 0 blanks the screen first; other modes draw over whatever the state painted.
        if (this.overlayMode == 0) {
            clearScreen(0, graphics);
        }

        this.overlayAnim.drawTrack(this.overlayTrack, graphics, 120, 160);
    }

    private void updateOverlay() {
        this.overlayAnim.startTrack(this.overlayTrack, this.overlayLoop);
        // With loop -1 the overlay ends once any key is held; with any other loop value it ends
        // when the track finishes.
        if (this.overlayLoop == -1 && anyKeyHeld() || this.overlayLoop != -1 && this.overlayAnim.isTrackFinished(this.overlayTrack)) {
            this.overlayVisible = false;
            this.script.waiting = false;
        }
    }

    /**
     * Ends the current fight. Returning to the game restores the map and music; otherwise it
     * builds the revive panel over the map. Both paths clear the fight, resume the script and
     * record the end time.
     */
    public final void endFight(boolean returnToGame) {
        this.smsResult = null;
        this.script.waiting = false;
        this.fightEndTime = System.currentTimeMillis();
        if (returnToGame) {
            // Fight group 36 runs its follow-up script unless the party escaped.
            if (!this.fightEnded && this.fight.groupId == 36) {
                this.script.runScript("/npc/fight.scr");
            }

            this.setState(3);
            if (this.music != null) {
                this.music.play();
            }
        } else {
            // Each revive option is wrapped to 210 pixels and appended to one line list.
            // optionLineStarts records where each option starts.
            this.optionIndex = 0;
            this.slotImage = GameUtils.loadPng("/other/rect.png");
            this.selectImage = GameUtils.loadPng("/selectbutton.png");
            Vector lines = new Vector();

            for (int i2 = 0; i2 < this.reviveOptions.length; ++i2) {
                this.optionLineStarts[i2] = lines.size();
                String[] wrapped = GameUtils.wrapText(font, this.reviveOptions[i2], 210);

                for (int i3 = 0; i3 < wrapped.length; ++i3) {
                    lines.addElement(wrapped[i3]);
                }
            }

            this.optionLines = new String[lines.size()];
            lines.copyInto(this.optionLines);
            // Each wrapped line takes rowHeight + 4 pixels plus 30 of padding: 4 lines at a
            // rowHeight of 14 give 4 * 18 + 30 = 102.
            this.optionPanelHeight = this.optionLines.length * (rowHeight + 4) + 30;
            this.smsResult = null;
            this.setState(3);
            this.reviveVisible = true;
        }

        // Cleared on both paths, so any later use of the fight needs a new startFight.
        this.fight = null;
    }

    /**
     * Starts scrolling story text inside the fixed box. It begins at storyHeight + storyTop - 40 =
     * 260, just above the box's 20-pixel footer.
     */
    public final void showScrollText(String text) {
        this.optionLines = GameUtils.wrapText(font, text, this.storyWidth - 2);
        this.storyY = this.storyHeight + this.storyTop - 40;
        this.storyVisible = true;
        clearKeys();
    }

    /**
     * Runs from paint and also drives the story's timing: each paint moves the text up one pixel.
     * When the last line has passed the top of the box, or any key is held, it builds the gift
     * option lines and switches to the gift panel.
     */
    private void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(this.storyX - 1, this.storyTop - 1, this.storyWidth + 1, this.storyHeight + 1);
        graphics.setColor(0);
        graphics.drawRect(this.storyX - 1, this.storyTop - 1, this.storyWidth, this.storyHeight);
        --this.storyY;
        // The tighter clip keeps the text out of the 20-pixel footer strip.
        graphics.setClip(this.storyX - 1, this.storyTop - 1, this.storyWidth + 1, this.storyHeight - 20);
        if (this.storyY < this.storyTop - this.optionLines.length * rowHeight || anyKeyHeld()) {
            this.slotImage = GameUtils.loadPng("/other/rect.png");
            this.selectImage = GameUtils.loadPng("/selectbutton.png");
            Vector lines = new Vector();

            for (int i2 = 0; i2 < this.giftOptions.length; ++i2) {
                this.optionLineStarts[i2] = lines.size();
                String[] wrapped = GameUtils.wrapText(font, this.giftOptions[i2], 210);

                for (int i3 = 0; i3 < wrapped.length; ++i3) {
                    lines.addElement(wrapped[i3]);
                }
            }

            // The option lines replace the story lines in the same buffer, so the remaining
            // drawing in this paint already shows them.
            this.optionLines = new String[lines.size()];
            lines.copyInto(this.optionLines);
            this.optionPanelHeight = this.optionLines.length * (rowHeight + 4) + 30;
            this.giftVisible = true;
            this.storyVisible = false;
            this.smsResult = null;
            clearKeys();
        }

        graphics.setColor(16777215);

        for (int i1 = 0; i1 < this.optionLines.length; ++i1) {
            graphics.drawString(this.optionLines[i1], this.storyX + 2, this.storyY + i1 * rowHeight, 0);
        }

        graphics.setClip(this.storyX - 1, this.storyTop - 1, this.storyWidth + 1, this.storyHeight + 1);
        graphics.setColor(0);
        // Footer strip with the skip hint, redrawn after the text so it always covers it.
        graphics.fillRect(this.storyX - 1, this.storyHeight + this.storyTop - 20, this.storyWidth, 20);
        graphics.setColor(16777215);
        graphics.drawString("按任意键跳过", 120, this.storyHeight + this.storyTop - 6, 65);
    }

    /**
     * Draws the hint offer at the bottom, sized to its lines plus 30 pixels; run handles its keys.
     */
    private void drawHintOffer(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        int height = this.offerLines.length * rowHeight + 30;
        this.drawPanel(graphics, 0, 320 - height, 240, height);
        graphics.setColor(16777215);

        for (int i1 = 0; i1 < this.offerLines.length; ++i1) {
            graphics.drawString(this.offerLines[i1], 10, 320 - height + 8 + i1 * rowHeight, 0);
        }

        drawSoftKeys(graphics, "确定", null);
    }

    /**
     * Public entry that sends whatever smsOption the caller has set and applies the same reward
     * table; the outcome appears in smsResult.
     */
    public final void sendSms() {
        new Thread() {
            private final GameCanvas canvas;

            {
                canvas = GameCanvas.this;
            }

            public final synchronized void run() {
                // As in the other option threads, the code is smsOption + 101.
                int code = this.canvas.smsOption + 101;
                boolean sent = this.canvas.sms.send(code, 1, !GameCanvas.debug);
                if (sent) {
                    switch (this.canvas.smsOption) {
                        case 0:
                            for (int count = 0; count < 3; ++count) {
                                if (GameCanvas.hero.canAddWeight(6, 1)) {
                                    GameCanvas.hero.itemCounts[6]++;
                                }
                            }
                            break;
                        case 1:
                            if (GameCanvas.hero.stats[0] < 60) {
                                GameCanvas.hero.stats[0]++;
                                GameCanvas.hero.recalcStats();
                            }
                            break;
                        case 2:
                            GameCanvas.hero.stats[17] += 300;
                            break;
                        case 3:
                            for (int count = 0; count < 3; ++count) {
                                if (GameCanvas.hero.canAddWeight(9, 1)) {
                                    GameCanvas.hero.itemCounts[9]++;
                                }
                            }
                            break;
                        case 4:
                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                            this.canvas.reviveVisible = false;
                            if (this.canvas.music != null) {
                                this.canvas.music.play();
                            }
                            break;
                        case 5:
                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                            this.canvas.reviveVisible = false;
                            GameCanvas.hero.stats[17] += 300;
                            if (this.canvas.music != null) {
                                this.canvas.music.play();
                            }
                            break;
                        case 6:
                            if (GameCanvas.hero.stats[0] < 60) {
                                GameCanvas.hero.stats[0]++;
                                GameCanvas.hero.recalcStats();
                            }
                            this.canvas.reviveVisible = false;
                            if (this.canvas.music != null) {
                                this.canvas.music.play();
                            }
                            break;
                        case 7:
                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                            this.canvas.reviveVisible = false;
                            if (this.canvas.music != null) {
                                this.canvas.music.play();
                            }

                            for (int count = 0; count < 3; ++count) {
                                if (GameCanvas.hero.canAddWeight(9, 1)) {
                                    GameCanvas.hero.itemCounts[9]++;
                                }
                            }
                            break;
                        case 12:
                            for (int count = 0; count < 3; ++count) {
                                if (GameCanvas.hero.canAddWeight(9, 1)) {
                                    GameCanvas.hero.itemCounts[9]++;
                                }
                            }

                            this.canvas.offerLines = new String[]{"成功 share.example分享"};
                            break;
                        case 13:
                            GameCanvas.hero.stats[17] += 500;
                            this.canvas.offerLines = new String[]{"成功 share.example分享"};
                            break;
                        case 14:
                            GameCanvas.hero.stats[2] = GameCanvas.hero.stats[3];
                            this.canvas.fight.dialogLines = new String[]{"成功 share.example分享"};
                            break;
                        case 15:
                            TaskManager.states[33] = 1;
                            this.canvas.offerLines = GameUtils.wrapText(GameCanvas.font, "提示:之桃乃桃花仙子,到念春园西北的桃树林看看!", 220);
                            break;
                        default:
                            break;
                    }

                    this.canvas.smsResult = "成功 share.example分享";
                    return;
                }

                if (this.canvas.smsOption > 11) {
                    if (this.canvas.smsOption == 14) {
                        if (this.canvas.fight != null) {
                            this.canvas.fight.dialogLines = new String[]{"发送失败"};
                        }
                    } else {
                        this.canvas.offerLines = new String[]{"发送失败"};
                    }
                }

                this.canvas.smsResult = "发送失败";
            }
        }.start();
    }

    /**
     * Stored as a single byte, so values above 127 read back negative in init.
     */
    public final void saveSmsCount() {
        GameUtils.saveOrLoadRecord(false, new byte[]{(byte) this.sentSmsCount}, "smscount");
    }
}
