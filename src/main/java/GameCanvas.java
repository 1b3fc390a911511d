/*
 * Runs a two-hero tile-map role-playing game on a 128x128 FullCanvas. The constructor starts one
 * worker thread that plays the intro and then keeps polling the last key code, sending it to the
 * map, battle, title, help, about or error handler according to `screen`, and repainting through
 * waitFrames. Almost all game state lives in static fields shared by the key handlers, the
 * painters and the save code: the 32-slot stats array, item counts, equipment slots, learned
 * skills, story flags and the Level array of the current chapter. loadChapter fills that array
 * from a bundled or remote stream, and selectTrigger and runScript then run each map's trigger
 * scripts one command at a time; those scripts can move the player, start battles or open shops.
 * Battles flow through startBattle, handleBattleKey, takeTurn, applyAction and endBattle, and
 * saveGame writes the same fields in the fixed byte layout that loadGame reads back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Heading index for the help screen; the left soft key in handleInput flips it between 0 and
     * 1, so only the first two menuTitles entries are ever shown.
     */
    public int helpPage;

    /**
     * Set by endBattle on defeat. While it is true, each battle paint counts restartTimer up to 30
     * and shows a message, then returns to the title; any battle key jumps the timer straight to
     * 30 to skip the wait.
     */
    private static boolean restartPending = false;

    private byte restartTimer = 0;

    /**
     * Set when the chosen skill costs more morale than the active hero has. paintBattle shows a
     * message while it is set, and the next battle key only clears it, so that key is consumed.
     */
    private boolean lowMorale = false;

    /**
     * Number of wide glyphs that fit in 98 pixels, worked out in the constructor. The dialogue
     * handler uses twice this value as the characters per page when it counts scroll pages.
     */
    public static byte fontUnit;

    private static String[] menuTitles = {"\u6e38\u620f\u7b80\u4ecb", "\u6309\u952e\u8bf4\u660e", "\u5173\u4e8e"};

    /**
     * Counts title-screen paints; the arrow hints are drawn only when it is a multiple of 5, which
     * makes them flash.
     */
    private int animFrame;

    /**
     * Error text, wrapped once in the constructor to 104 pixels and drawn line by line by
     * paintError.
     */
    private String[] errorLines;

    private Image titleImage;

    private Image logoImage;

    private Image extraImage;

    /**
     * One Level per map of the current chapter. loadChapter replaces the whole array, and
     * currentLevelIndex selects the map being shown and scripted.
     */
    private static Level[] levels;

    private static byte currentLevelIndex;

    /**
     * Shared sprite sheet loaded at the start of run. The code here draws frames 9 to 15 for the
     * heroes and the spell flash, 19 and 21 for the gold coin, 22 to 25 for the bag tab icons and
     * 27 to 30 for the battle command icons.
     */
    public static SpriteSheet manSheet;

    /**
     * Enemy sprites for the current chapter, reloaded by loadChapter; chapters 3 to 5 share one
     * bundled sheet.
     */
    private static SpriteSheet enemySheet;

    /**
     * Player tile column on the current map; the byte range limits maps to 127 tiles a side.
     */
    public byte playerX;

    public byte playerY;

    /**
     * Position after the last finished step. The movement code updates these only after the step
     * pause, and checkTrigger fires nothing while they differ from playerX/playerY, so no trigger
     * is tested in the middle of a step.
     */
    public static byte prevX;

    public static byte prevY;

    /**
     * Player pose. Even values 0, 2, 4 and 6 stand facing left, up, right and down; the odd value
     * one above each is the walking pose shown for one pause during a step. FIRE reads only the
     * even values to find the tile in front.
     */
    public static byte facing;

    /**
     * Map count read from the third byte of the chapter stream; the save and load loops walk this
     * many levels, so it must match `levels`.
     */
    private static byte levelCount;

    /**
     * Tile the player last examined with FIRE, or -1. Condition type 3 matches on it, and it is
     * reset whenever a trigger starts or a chapter loads, so one examine fires at most one
     * matching script.
     */
    private static byte targetX;

    private static byte targetY;

    /**
     * Enemy id of the battle the player just left through the result screen, or -1; condition type
     * 5 compares it, so a script can follow a win over one particular enemy.
     */
    private static byte beatenEnemy;

    /**
     * Objective text shown by the quest menu entry. Command 19 sets it, and saveGame stores it as
     * UTF in the second record.
     */
    private static String questText;

    public static byte pickedTarget;

    public static byte selectedX;

    /**
     * Reset to -1 when a battle starts and whenever a script changes an object's frame or state.
     */
    public static byte refreshFlag;

    /**
     * True right after a map or chapter is entered. handleInput then runs a pass even with no key
     * pressed, so entry scripts (condition type 1) run at once, and the map handler clears it
     * after that first selectTrigger.
     */
    private static boolean justEntered;

    /**
     * Sub-state of the map screen (screen 1): 0 walking, 1 system menu, 2 main menu, 3 stats, 4
     * bag, 5 use or equip, 6 skill list, 7 heal target, 8 quest text, 9 shop, 10 item details, 11
     * equipment. handleKey and paintScene both switch on it.
     */
    private static byte screenState;

    /**
     * Index of the trigger whose script is running on the current map, or -1. While it is set, map
     * keys go to that script's waiting command instead of moving the player.
     */
    public byte activeTrigger;

    /**
     * Position inside activeTrigger's command list, advanced by runScript.
     */
    public static byte scriptStep;

    /**
     * 1 or 2. Hero 1 (stats slots 10 to 19) takes part in menus and battles only while this is 2.
     */
    private static byte partySize;

    /**
     * Page of the dialogue line on screen. Screen state 5 reuses it as the hero (0 or 1) who
     * receives the item, and runScript resets it to 0 before every command.
     */
    public static byte textScroll;

    // Hero 0 uses slots 0..9, hero 1 uses 10..19, the enemy 20..29; 30 and 31 hold the heroes' experience.
    // Per hero: level, max life, life, max morale, morale, attack, defence, magic attack, magic defence, agility.
    private static short[] stats = new short[32];

    /**
     * Steps since the last encounter or warp. A step starts a battle when randomInt(6) is below
     * it, so after the reset to -5 the sixth step has a 1 in 6 chance and from the eleventh step a
     * battle is certain.
     */
    private static byte moveCount = 0;

    /**
     * Starting values for stats slots 0 to 19, copied by resetState. Hero 0 starts at level 1 and
     * hero 1 at level 3, in the per-hero order given above stats.
     */
    private static byte[] initStats = {1, 45, 45, 20, 20, 25, 30, 30, 20, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25};

    /**
     * Cursor row of the current map menu. In the system menu -1, -2 and -3 mean saving, saved and
     * failed. The stats, equipment and skill screens use it as the hero index, and the shop uses
     * it as the category from command 14.
     */
    private static byte menuCursor;

    private static byte listCursor;

    /**
     * Current chapter number. Chapters above 5 are fetched over HTTP, and the chapter-end command
     * in chapter 3 returns to the title instead of loading another chapter.
     */
    private static byte chapter;

    public static byte reserveFlag = 0;

    /**
     * Item or skill id under the cursor, read by the use, equip and heal screens.
     */
    private static byte selectedId;

    /**
     * Heal-target row on the map heal screen: 0 for hero 0, 1 for hero 1.
     */
    private static byte subCursor;

    /**
     * 1 while the chapter-end autosave runs, so the map paint shows a saving message.
     */
    private static byte autoSaveFlag;

    /**
     * Where the item details screen returns to: 1 goes back to the shop, 0 goes back to the battle
     * screen.
     */
    private static byte actionMode;

    private static byte selectedItem;

    /**
     * Title option 0 to 4. Option 1 (continue) is skipped while no save store exists.
     */
    private static byte titleCursor;

    /**
     * Fade overlay level. 0 means off, and levels 1 to 4 black out 2, 4, 6 and 8 of every 8 pixel
     * rows, so 4 covers the whole screen.
     */
    private static byte transitionPhase = 0;

    /**
     * Story flags set by command 2 and tested by condition 4. resetState clears 0 to 9, every
     * chapter load clears 10 to 63, and a chapter-start save restores only 0 to 8.
     */
    private static boolean[] flags = new boolean[64];

    /**
     * Owned count per item id. The shop, drops and script gifts cap it at 99; slot 0 is the empty
     * equipment id and receives the empty slot when a first item is equipped.
     */
    private static byte[] itemCounts = new byte[32];

    /**
     * Equipment slots: 0 to 2 are hero 0's weapon, body and accessory, and 3 to 5 are the same for
     * hero 1. Id 0 means nothing is equipped.
     */
    private static byte[] equipped = new byte[6];

    public static boolean running = true;

    /**
     * Gold held. Selling and battle rewards cap it at 9999 so saveGame's two-byte split still
     * fits.
     */
    private static short gold;

    /**
     * Item ids shown by the bag or shop list. The shop paint rebuilds it on every frame, and the
     * key handler indexes it with listCursor.
     */
    private static byte[] listItems;

    /**
     * 1 when a skill id is learned. Ids 1 to 6 belong to hero 0 and 7 to 13 to hero 1; index 0 is
     * never read as a skill.
     */
    private static byte[] learned = new byte[14];

    /**
     * Fibonacci numbers indexed by level. levelUpHero scales each gain by
     * expTable[L-1]/expTable[L], a ratio close to 0.62, divided by the new level L, so gains
     * shrink as the level rises.
     */
    private static final short[] expTable = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
            6765, 10946, 17711};

    /**
     * First item id of each bag or shop tab: weapons, body, accessories, medicines, and selling.
     * categoryEnd holds the last id. The bag uses both ends inclusively, and the shop stops one id
     * before the end.
     */
    private byte[] categoryStart = {1, 9, 15, 20, 1};

    private byte[] categoryEnd = {8, 14, 19, 29, 30};

    /**
     * Shop headings, indexed by the shop category in menuCursor.
     */
    private String[] shopCategoryNames = {"\u8d2d\u4e70\u6b66\u5668", "\u8d2d\u4e70\u8863\u670d", "\u8d2d\u4e70\u9970\u54c1",
            "\u8d2d\u4e70\u836f\u8349", "\u51fa\u552e\u7269\u54c1"};

    /**
     * Display names indexed by item id; entry 0 is shown for an empty equipment slot.
     */
    private static String[] itemNames = {
        "\u7a7a",
        "\u673a\u67aa", "\u94c1\u67b6\u67aa", "\u7f57\u76d8\u67aa", "\u957f\u7b52\u67aa", "\u706b\u67aa", "\u9f99\u9aa8\u67aa", "\u7d2b\u7130\u67aa",
        "\u706b\u820c",
        "\u9632\u5f39\u8863", "\u9ec4\u94dc\u8863", "\u5408\u91d1\u8863", "\u7384\u94c1\u8863", "\u5408\u91d1\u8863", "\u795e\u4e4b\u5e87\u62a4",
        "\u5c0f\u8033\u73af", "\u94f6\u624b\u956f", "\u62a4\u5fc3\u955c", "\u795e\u98ce\u9774", "\u795e\u9f99\u4f69",
        "\u521b\u53ef\u8d34", "\u6b62\u75db\u7247", "\u7075\u829d\u7c89", "\u96ea\u53c2", "\u5170\u82b1\u9732", "\u72fc\u7259\u672b", "\u8c79\u809d",
        "\u84dd\u5723\u6c34", "\u5723\u829d", "\u795e\u6c34"
    };

    /**
     * Buying prices by item id; selling pays half, rounded down.
     */
    private static short[] itemPrices = {
        0, 35, 60, 150, 200, 600, 800, 1000, 3000,
        50, 150, 240, 360, 800, 1200,
        45, 90, 150, 400, 900,
        20, 70, 200, 600, 30, 120, 250, 500,
        300, 1600
    };

    /**
     * Packed item bonuses read by getItemStat: bits 26-31 attack, 21-25 defence, bit 20 magic
     * attack, 16-19 magic defence, 12-15 agility, 6-11 life restored and 0-5 morale restored. For
     * example, item 20 holds 640 = 10 << 6, so it restores 10 life.
     */
    private static int[] itemStatBits = {
        0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760, -1140850688, 6291456, 14680064, 27262976,
        46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095
    };

    /**
     * Per-item text shown on the details screen, wrapped to the panel width by wrapText.
     */
    private static String[] itemDescriptions = {
        "",
        "\u673a\u67aa\uff0c\u653b\u51fb\u529b\u4e00\u822c\u7684\u67aa\u68b0\u3002\u653b\u51fb\u529b+2",
        "\u94c1\u67b6\u67aa\uff0c\u524d\u7aef\u6709\u94c1\u67b6\uff0c\u4e0d\u9002\u5408\u5973\u6027\u3002\u653b\u51fb\u529b+5",
        "\u7f57\u76d8\u67aa\uff0c\u94c1\u67b6\u67aa\u7684\u5347\u7ea7\u7248\uff0c\u653b\u51fb\u7565\u6709\u63d0\u5347\u3002\u653b\u51fb\u529b+10",
        "\u957f\u7b52\u67aa\uff0c\u67aa\u7b52\u52a0\u67aa\uff0c\u63d0\u5347\u5b50\u5f39\u547d\u4e2d\u7387\u3002\u653b\u51fb\u529b+15",
        "\u706b\u67aa\uff0c\u9ad8\u6e29\u5e26\u6765\u9ad8\u6740\u4f24\u529b\u3002\u653b\u51fb\u529b+25",
        "\u9f99\u9aa8\u67aa\uff0c\u795e\u79d8\u7684\u6750\u6599\u6240\u5236\uff0c\u67aa\u8eab\u8fc7\u91cd\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
        "\u7d2b\u7130\u67aa\uff0c\u80fd\u55b7\u51fa\u7d2b\u8272\u7684\u795e\u79d8\u706b\u7130\uff0c\u8ff7\u5e7b\u5bf9\u624b\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
        "\u8d85\u51fa\u4e86\u73b0\u4ee3\u6b66\u5668\u6240\u80fd\u7406\u89e3\u7684\u8303\u7574\u3002\u653b\u51fb\u529b+47",
        "\u4e00\u822c\u6750\u6599\u6240\u5236\uff0c\u5b9e\u7528\u548c\u7f8e\u89c2\u6027\u90fd\u4e00\u822c\u3002\u9632\u5fa1\u529b+3",
        "\u9ec4\u94dc\u6253\u9020\uff0c\u5bf9\u5973\u6027\u6765\u8bf4\u4f3c\u4e4e\u592a\u91cd\u4e86\u3002\u9632\u5fa1\u529b+7",
        "\u767e\u70bc\u94a2\u6240\u94f8\u4e4b\u7532\uff0c\u9632\u5fa1\u6548\u679c\u751a\u4f73\u3002\u9632\u5fa1\u529b+13",
        "\u7f55\u89c1\u91d1\u5c5e\u5343\u9524\u767e\u70bc\u800c\u6210\uff0c\u5c5e\u9632\u5fa1\u4e2d\u6781\u54c1\u3002\u9632\u5fa1\u529b+22",
        "\u795e\u79d8\u914d\u65b9\u7684\u5408\u91d1\u6240\u5236\uff0c\u5177\u6709\u795e\u79d8\u7684\u6548\u679c\u3002\u9632\u5fa1\u529b+30\uff0c\u9b54\u9632+5",
        "\u7528\u672a\u77e5\u6750\u6599\u6240\u5236\u62ab\u98ce\uff0c\u6781\u8f7b\u4fbf\uff0c\u5f02\u5e38\u575a\u56fa\u3002\u9632\u5fa1\u529b+25\uff0c\u9b54\u9632+15\uff0c \u654f\u6377+10",
        "\u5927\u4f17\u5316\u7684\u9970\u54c1\uff0c\u4ef7\u683c\u4fbf\u5b9c\u3002\u654f\u6377+3\uff0c\u9632\u5fa1\u529b+2",
        "\u7531\u540d\u8bbe\u8ba1\u5e08\u6240\u5236\u7684\u624b\u956f\uff0c\u5e26\u4e0a\u4e4b\u540e\u795e\u6e05\u6c14\u723d\u3002\u654f\u6377+10",
        "\u7f55\u89c1\u91d1\u5c5e\u953b\u9020\uff0c\u5c5e\u9632\u5fa1\u4e2d\u6781\u54c1\u3002\u9632\u5fa1\u529b+9\uff0c\u9b54\u9632+6",
        "\u4f20\u8bf4\u7a7f\u4e0a\u6b64\u978b\u53ef\u5065\u6b65\u5982\u98de\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
        "\u540d\u5320\u6240\u5236\uff0c\u4f20\u8bf4\u662f\u7687\u5ba4\u5b9d\u7269\u4e4b\u4e00\u3002\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
        "\u80fd\u591f\u6b62\u8840\u7684\u795e\u6c14\u818f\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+10",
        "\u4e0a\u7b49\u533b\u7597\u7528\u836f\uff0c\u6548\u679c\u4e0d\u9519\u3002\u5355\u4eba\u751f\u547d+20",
        "\u7f55\u89c1\u73cd\u7a00\u8865\u836f\u3002\u5355\u4eba\u751f\u547d+50",
        "\u7531\u5317\u6781\u751f\u957f\u53c2\u63d0\u70bc\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
        "\u4ece\u6e05\u6668\u76db\u5f00\u7684\u5170\u82b1\u4e2d\u63d0\u70bc\u800c\u6210\u3002\u5355\u4eba\u6cd5\u529b\u503c+10",
        "\u5c71\u4e2d\u72fc\u7259\u63d0\u70bc\u800c\u6210\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
        "\u7531\u91ce\u5c71\u8c79\u809d\u7cbe\u70bc\u800c\u6210\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
        "\u7531\u91ce\u5730\u7b2c\u4e00\u6ef4\u5723\u6c34\u98ce\u5e72\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
        "\u7531\u5723\u6c34\u548c\u7075\u829d\u63d0\u70bc\u800c\u6210\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
        "\u7981\u836f\uff0c\u8bf7\u5c11\u7528\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1"
    };

    /**
     * Loading progress from 0 to 360. paintChapterTitle draws loadProgress / 3 pixels, so 360
     * fills the 120 pixel bar.
     */
    private int loadProgress;

    /**
     * Flips on every drawCommandSelector call and on every tick of the loading thread, giving a
     * blink.
     */
    private boolean blinkOn;

    /**
     * Cleared after a battle command move so the next battle paint redraws only the party panel.
     * handleInput and showNotify set it again.
     */
    private boolean needRedraw = true;

    /**
     * Battle command icon positions packed as x << 16 | y. For example 3276955 = 50 * 65536 + 155,
     * so the attack icon sits at x 50 and y 155 - 130 = 25 after the offset used when drawing.
     */
    private int[] menuPositions = {3276955, 3276986, 1966250, 4587690};

    /**
     * Command names indexed by battleMenuIndex: attack, magic, item, flee.
     */
    private String[] menuLabels = {"\u653b\u51fb", "\u6cd5\u672f", "\u7269\u54c1", "\u9003\u8dd1"};

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Cached height of `font`, used for all row spacing.
     */
    public static int fontHeight = font.getHeight();

    /**
     * Size of the centred menu panels. It exceeds the 128 pixel screen, so (128 - 150) >> 1 = -11
     * moves the origin 11 pixels off-screen to centre them.
     */
    public static int panelWidth = 150;

    public static int panelHeight = 150;

    /**
     * Sound setting, kept in the one-byte "sound" record store.
     */
    public static boolean soundOn;

    /**
     * Off-screen images created at startup and again before a game starts; they are set to null
     * before the title is shown to free memory.
     */
    public static Image backBuffer;

    public static Image secondBuffer;

    /**
     * Separates the first run() call, which plays the intro and the main loop, from the extra
     * threads loadChapter starts, which only animate the loading screen.
     */
    private boolean threadStarted;

    /**
     * Set by the title's exit option; ends the main loop in run.
     */
    private boolean exitRequested;

    public static GameCanvas instance;

    public Image tileImage;

    /**
     * Learned skill ids of the hero shown in the skill menu, in id order, rebuilt by
     * buildUnlockedList.
     */
    private byte[] unlockedSkills;

    /**
     * Skill names by skill id. Ids 1 to 13 are the heroes' skills, and the higher ids are reached
     * only as enemy skills through specialSkill.
     */
    private static String[] skillNames = {
        "",
        "\u5f3a\u5316\u653b\u51fb",
        "\u5f3a\u5316\u653b\u51fb2",
        "\u4f0f\u9b54\u5251",
        "\u91d1\u5c5e\u7206\u88c2",
        "\u5730\u72f1\u7a81\u56f4",
        "\u4e7e\u5764\u4e00\u51fb",
        "\u81f4\u547d\u5730\u88c2",
        "\u8f6e\u56de\u795e\u6c14",
        "\u98de\u7389\u6f2b\u5929",
        "\u5706\u5149\u9644\u4f53",
        "\u5f3a\u5316",
        "\u91d1\u5149\u62a4\u4f53",
        "\u7384\u5929\u771f\u6c14",
        "\u65e0\u6839\u6c34",
        "\u5bd2\u51b0\u8bc0",
        "\u53f6\u821e\u672f",
        "\u65e5\u6708\u65e0\u5149",
        "\u6c34\u6df9\u4e03\u519b",
        "\u4e09\u6627\u771f\u706b",
        "\u6b8b\u91d1\u788e\u7389",
        "\u94c1\u6811\u5f00\u82b1",
        "\u5929\u5730\u65e0\u7528",
        "\u94c1\u6811\u5f00\u82b1",
        "\u91d1\u5149\u5203",
        "\u4e09\u6627\u771f\u706b",
        "\u571f\u7075\u722a",
        "\u72c2\u6d6a\u88ad",
        "\u9b54\u7130\u6c14"
    };

    /**
     * Magic attack multiplier by skill id, used in the magic damage formula; physical and healing
     * skills have 0.
     */
    private static final byte[] skillMultiplier = {
        0, 0, 0, 0, 1, 2, 3, 1, 2, 3,
        0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3
    };

    /**
     * Morale cost by skill id. applyAction subtracts it, and the menus mark skills the hero cannot
     * afford.
     */
    private static final byte[] skillCost = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50,
            80, 90, 70, 40, 50, 40, 45, 100};

    /**
     * Skill each enemy id uses on about half of its turns; 0 means a plain attack.
     */
    private static final byte[] specialSkill = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};

    /**
     * Four bytes per enemy id, unpacked by startBattle into level, maximum life, maximum morale
     * and attack (stats slots 20, 21, 23 and 25).
     */
    private static final int[] enemyStatBits = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
            125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
            127285052, 179587920, 248008851, 264786067, 351782844};

    /**
     * Four bytes per enemy id for defence, magic attack, magic defence and agility (slots 26 to
     * 29). Negative entries just have the top byte's high bit set; the & 0xFF in startBattle
     * removes the sign extension.
     */
    private static final int[] enemyDefenseBits = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
            1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
            -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
            -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};

    /**
     * Experience each hero present gets for beating the enemy id.
     */
    private static final short[] expReward = {0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73,
            39, 121, 50, 222, 18, 28, 33, 40, 385};

    /**
     * Per-enemy reward code. endBattle pays value / 320 gold and uses value % 32 as the dropped
     * item id; for enemy 1, 660 gives 2 gold and item 20.
     */
    private static final short[] goldReward = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800,
            5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606,
            32013};

    /**
     * Total experience needed to reach each level. checkLevelUps compares a hero's experience with
     * the entry for the next level.
     */
    private static final short[] expThresholds = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086,
            3996, 5303, 7240, 10184, 14745, 21910, 30000};

    private static byte enemyId;

    private static byte maxPartyIndex;

    private static byte enemySprite;

    /**
     * Battle phase: 0 choosing a command, 1 skill list, 2 item list, 3 choosing a hero target, 4
     * result panel, -1 while an action animates.
     */
    private static byte battleState;

    /**
     * Command highlighted in battle: 0 attack, 1 magic, 2 item, 3 flee.
     */
    private static byte battleMenuIndex;

    private static byte castSkill;

    /**
     * Which number to float, as actor * 3 + kind, or -1 for none. Kind 0 is damage, 1 life gained
     * and 2 morale gained, and colors[kind] gives its color. Slots 0-2 belong to hero 0, 3-5 to
     * hero 1 and 6-8 to the enemy.
     */
    private static byte damageSlot;

    private static byte targetHero;

    /**
     * Selection computed by paintBattle from the list cursor: a skill id, or the negative item id
     * in the item list. handleBattleKey reads the value left by the last paint.
     */
    private static byte battleSelection;

    /**
     * Whose turn it is: 0 or 1 for a hero, 2 for the enemy.
     */
    private static byte activeHero;

    /**
     * How the battle ended: 0 win, 1 defeat, 2 fled.
     */
    private static byte battleResult;

    /**
     * Offsets the enemy sprite by 48, 12 while it is 1 during an attack animation.
     */
    private static byte sideStance;

    private static byte listIndex;

    /**
     * Side the last action targeted; while animating, paintBattle shows that hero's panel when it
     * is below 2.
     */
    private static byte targetIndex;

    /**
     * While above 0, paintBattle draws spell flash frame 15 over the enemy.
     */
    private static byte spellFlash;

    /**
     * Per-side animation offset (hero 0, hero 1, enemy) set to 1 while that side acts. An enemy
     * with a nonzero offset is drawn after the heroes, so it appears in front of them.
     */
    private static byte[] statusFlags = {0, 0, 0};

    private static short lastDamage;

    private static String[] messageLines;

    private static byte messageCount;

    private static final int[] colors = {13369344, 52224, 204};

    /**
     * Which hero's life and morale the party panel shows.
     */
    private byte menuSide;

    /**
     * Set when hero 1 drops to 0 life and leaves the party. Leaving the result screen brings hero
     * 1 back with at least 1 life.
     */
    private boolean jiluFell;

    /**
     * Last key code from the key callbacks; -1000 means no key is waiting.
     */
    private static int lastKey = -1000;

    /**
     * Set on release. handleInput then clears lastKey after acting, so a held walking key keeps
     * repeating while other keys act once.
     */
    private static boolean keyReleased;

    /**
     * Top-level mode: 1 map, 2 battle, 11 title, 12 intro, 13 help, 14 loading, 15 error, 16 sound
     * setting, 17 about, 18 go to title.
     */
    private static byte screen;

    /**
     * Intro tick count, from 0 to 40 at 100 ms per tick, advanced by run.
     */
    private static byte introProgress;

    private static Random random = new Random();

    /**
     * Runs on the creating thread and must finish setting up shared state before the worker thread
     * started at its end reads it.
     */
    public GameCanvas() {
        soundOn = true;
        instance = this;
        backBuffer = Image.createImage(128, 128);
        secondBuffer = Image.createImage(128, 128);
        // Guards the division: a font reporting zero width for the wide glyph falls back to 12. A
        // glyph 8 pixels wide gives 98 / 8 = 12.
        if (font.charWidth('\u4e2d') != 0) {
            fontUnit = (byte) (98 / font.charWidth('\u4e2d'));
        } else {
            fontUnit = 12;
        }
        screen = 12;
        errorLines = wrapText("\u672c\u6e38\u620f\u8bd5", 104, font, '\n');
        logoImage = loadImage("/net.png");
        try {
            // Reads the first byte of record 1 in the sound store. Any record store failure,
            // including a missing store, leaves sound on.
            RecordStore store = RecordStore.openRecordStore("sound", false);
            soundOn = store.getRecord(1)[0] == 1;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        new Thread(this).start();
    }

    /**
     * Resets a new game's party, skills, inventory, equipment, gold and hero stats.
     */
    private void resetState() {
        partySize = 1;
        for (int i = learned.length - 1; i >= 0; --i) {
            learned[i] = 0;
        }
        // Each hero starts with one skill: id 4 for hero 0 and id 7 for hero 1.
        learned[4] = 1;
        learned[7] = 1;
        // Only flags 0 to 9 are cleared here; loadChapter clears 10 to 63.
        for (int i = 9; i >= 0; --i) {
            flags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; --i) {
            itemCounts[i] = 0;
        }
        for (int i = equipped.length - 1; i >= 0; --i) {
            equipped[i] = 0;
        }
        gold = 100;
        for (int i = 0; i < 20; ++i) {
            stats[i] = initStats[i];
        }
        // Hero 1 starts with 62 experience, which is expThresholds[3], matching the level 3 in
        // initStats.
        stats[30] = 0;
        stats[31] = 62;
    }

    /**
     * Loads the hero sprite sheet; on IOException manSheet stays as it was.
     */
    private void loadManSprite() {
        try {
            manSheet = new SpriteSheet(1, this.getClass().getResourceAsStream("/man.png"), 128, 128);
        } catch (IOException ex) {}
    }

    /**
     * Shows the loading screen, reads every map of a chapter, its tile and enemy sheets and the
     * start position, then resets map and script state and switches to screen 1. It blocks the
     * caller, so it runs on the worker thread, while a second thread repaints the progress bar
     * until screen leaves 14. IOException goes to the caller, which shows the error screen.
     */
    private void loadChapter(final byte newChapter) throws IOException {
        chapter = newChapter;
        Level.tiles = null;
        screen = 14;
        loadProgress = 0;
        this.repaint();
        this.serviceRepaints();
        // With threadStarted already true, this thread only repaints the loading screen every 100
        // ms; the screen = 1 near the end of this method stops it.
        new Thread(this).start();
        autoSaveFlag = 0;
        InputStream chapterStream;
        // Chapters above 5 come from the remote server and the others from bundled resources,
        // under the same naming.
        if (newChapter > 5) {
            chapterStream = openRemoteStream(new StringBuffer().append("m").append(newChapter).append(".png").toString());
        } else {
            chapterStream = this.getClass().getResourceAsStream(new StringBuffer().append("/m").append(newChapter).append(".png").toString());
        }
        loadProgress = 40;
        // The first two bytes of the chapter stream are skipped, and the third byte is the map
        // count.
        chapterStream.skip(2L);
        levelCount = (byte) chapterStream.read();
        loadProgress = 50;
        targetX = -1;
        targetY = -1;
        beatenEnemy = -1;
        questText = "\u8bbe\u6cd5\u79bb\u5f00";
        levels = new Level[levelCount];
        for (byte b1 = 0; b1 < levelCount; ++b1) {
            levels[b1] = new Level();
            levels[b1].load(chapterStream, b1);
        }
        loadProgress = 110;
        // Two more bytes after the map data give the start tile. Copying them into prevX/prevY
        // marks the position as settled, so triggers can fire at once.
        prevX = (playerX = (byte) chapterStream.read());
        prevY = (playerY = (byte) chapterStream.read());
        // Chapter 0 opens with the camera at a fixed tile 5, 4; later chapters centre it on the
        // player.
        if (newChapter == 0) {
            levels[0].cameraX = 5;
            levels[0].cameraY = 4;
        } else {
            levels[0].cameraX = playerX;
            levels[0].cameraY = playerY;
        }
        facing = 0;
        chapterStream.close();
        InputStream tileStream = null;
        loadProgress = 120;
        if (newChapter <= 5) {
            tileStream = this.getClass().getResourceAsStream("/p0.png");
        }
        loadProgress = 160;
        currentLevelIndex = 0;
        Level.tiles = new SpriteSheet(0, tileStream, 128, 128);
        // Chapter-local flags 10 to 63 start cleared in every chapter.
        for (int i = 10, length = flags.length; i < length; ++i) {
            flags[i] = false;
        }
        tileStream.close();
        InputStream enemyStream = null;
        loadProgress = 260;
        if (newChapter > 5) {
            enemyStream = openRemoteStream(new StringBuffer().append("60b").append(newChapter).append(".png").toString());
        } else {
            switch (newChapter) {
                case 0:
                    enemyStream = this.getClass().getResourceAsStream("/b0.png");
                    break;
                case 1:
                    enemyStream = this.getClass().getResourceAsStream("/b1.png");
                    break;
                case 2:
                    enemyStream = this.getClass().getResourceAsStream("/b2.png");
                    break;
                case 3:
                case 4:
                case 5:
                    enemyStream = this.getClass().getResourceAsStream("/b3.png");
                    break;
                default:
                    break;
            }
        }
        loadProgress = 300;
        enemySheet = new SpriteSheet(1, enemyStream, 128, 128);
        enemyStream.close();
        loadProgress = 360;
        // Only map 0's tile frames are loaded now; warps call loadLevelTiles for their target map.
        this.loadLevelTiles(0);
        screen = 1;
        menuCursor = 0;
        listCursor = 0;
        screenState = 0;
        // Clears every script and cursor value so no half-run trigger from the previous chapter
        // resumes. moveCount -1 delays the first encounter, and justEntered lets entry triggers
        // run on the next idle poll.
        activeTrigger = -1;
        scriptStep = -1;
        textScroll = -1;
        pickedTarget = -1;
        selectedX = -1;
        refreshFlag = -1;
        moveCount = -1;
        justEntered = true;
    }

    /**
     * Loads only the tile-sheet frames the map needs, to save memory, then builds the map image.
     * It first unloads every frame, then loads the terrain frames named by the low 3 bits of each
     * cell and every frame an object uses. A cell value of 9 marks terrain frame 1, since 9 & 7 =
     * 1.
     */
    private void loadLevelTiles(final int levelIndex) {
        final Level level = levels[levelIndex];
        final int tileCount = Level.tiles.frameCount();
        final byte[] counts = new byte[tileCount];
        final byte[] order = new byte[tileCount];
        for (byte b1 = 0; b1 < counts.length; ++b1) {
            order[b1] = b1;
            Level.tiles.unloadFrame(b1);
        }
        final boolean[] used = new boolean[8];
        for (byte row = 0; row < level.rows; ++row) {
            for (byte col = 0; col < level.cols; ++col) {
                used[level.tileMap[row][col] & 7] = true;
            }
        }
        // Terrain frames 0 to 6 are loaded when any cell uses them.
        for (byte b1 = 0; b1 < 7; ++b1) {
            if (used[b1]) {
                Level.tiles.loadFrame(b1);
            }
        }
        // Object frame indices beyond the sheet are ignored rather than counted.
        for (byte b1 = 0; b1 < level.objectCount; ++b1) {
            if (level.objectFrames[b1] < counts.length) {
                ++counts[level.objectFrames[b1]];
            }
        }
        for (byte b1 = 0; b1 < counts.length; ++b1) {
            if (counts[b1] > 0) {
                Level.tiles.loadFrame(order[b1]);
            }
        }
        this.tileImage = SpriteSheet.mapBuilder.buildImage(levels[levelIndex].tileImageId);
    }

    /**
     * Handles one key on the map screen according to screenState. In state 0 it either walks the
     * player and rolls for encounters, or passes the key to the script command the active trigger
     * is waiting on. The other states move menu cursors and change inventory, equipment, gold and
     * life and morale values.
     */
    private void handleKey(final int key) {
        switch (screenState) {
            case 0: {
                // With no running script, the key moves or examines; otherwise the code after this
                // block passes it to the waiting script command.
                if (activeTrigger < 0) {
                    boolean didMove = false;
                    switch (key) {
                        case -7:
                            screenState = 2;
                            menuCursor = 0;
                            break;
                        case -6:
                            screenState = 1;
                            menuCursor = 0;
                            break;
                        case UP:
                            // A step moves only onto walkable tiles, but the turn and the 200 ms
                            // walking pose happen even when blocked. prevY is updated only after
                            // the pause, so checkTrigger ignores the step until it completes.
                            if (levels[currentLevelIndex].isWalkable(playerX, playerY - 1)) {
                                --playerY;
                                ++moveCount;
                                didMove = true;
                            }
                            facing = 3;
                            levels[currentLevelIndex].cameraX = playerX;
                            levels[currentLevelIndex].cameraY = playerY;
                            this.waitFrames(200);
                            facing = 2;
                            prevY = playerY;
                            break;
                        case LEFT:
                            if (levels[currentLevelIndex].isWalkable(playerX - 1, playerY)) {
                                --playerX;
                                ++moveCount;
                                didMove = true;
                            }
                            facing = 1;
                            levels[currentLevelIndex].cameraX = playerX;
                            levels[currentLevelIndex].cameraY = playerY;
                            this.waitFrames(200);
                            facing = 0;
                            prevX = playerX;
                            break;
                        case RIGHT:
                            if (levels[currentLevelIndex].isWalkable(playerX + 1, playerY)) {
                                ++playerX;
                                ++moveCount;
                                didMove = true;
                            }
                            facing = 5;
                            levels[currentLevelIndex].cameraX = playerX;
                            levels[currentLevelIndex].cameraY = playerY;
                            this.waitFrames(200);
                            facing = 4;
                            prevX = playerX;
                            break;
                        case DOWN:
                            if (levels[currentLevelIndex].isWalkable(playerX, playerY + 1)) {
                                ++playerY;
                                ++moveCount;
                                didMove = true;
                            }
                            facing = 7;
                            levels[currentLevelIndex].cameraX = playerX;
                            levels[currentLevelIndex].cameraY = playerY;
                            this.waitFrames(200);
                            facing = 6;
                            prevY = playerY;
                            break;
                        case FIRE:
                            // Finds the tile in front from the standing pose: 0 is left, 4 right,
                            // 2 up and 6 down. A player at 5, 5 facing 2 examines 5, 4.
                            targetX = (byte) (playerX + ((facing == 0) ? -1 : 0) + ((facing == 4) ? 1 : 0));
                            targetY = (byte) (playerY + ((facing == 2) ? -1 : 0) + ((facing == 6) ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Encounters need an actual step. The early return skips trigger checks for
                    // this key, so a battle and a map script never start together.
                    if (randomInt(6) < moveCount && didMove) {
                        moveCount = -5;
                        if (levels[currentLevelIndex].encounterCount > 0) {
                            int randomIdx = randomInt(levels[currentLevelIndex].encounterCount);
                            this.startBattle(levels[currentLevelIndex].encounterEnemies[randomIdx], levels[currentLevelIndex].encounterSprites[randomIdx]);
                            return;
                        }
                    }
                    // Both branches run the trigger check, but justEntered is cleared only after
                    // the first one, so entry conditions match a single time.
                    if (justEntered) {
                        this.selectTrigger();
                        justEntered = false;
                        break;
                    }
                    this.selectTrigger();
                    break;
                }
                final Level level = levels[currentLevelIndex];
                // Only script commands 6, 7 and 8 wait for input, and only FIRE or the left soft
                // key advances them.
                switch (level.commandTypes[level.triggerCommands[activeTrigger][scriptStep]]) {
                    case 6: {
                        if (key != FIRE && key != -6) {
                            break;
                        }
                        final byte idx = level.cmdArg2[level.triggerCommands[activeTrigger][scriptStep]];
                        final String scriptLine = level.text.substring(level.textStart[idx], level.textEnd[idx] + 1);
                        // cmdArg1 values 1 and 2 add a speaker label before the line, and that
                        // label counts in the paging below.
                        final String prefixedLine = (level.cmdArg1[level.triggerCommands[activeTrigger][scriptStep]] == 1) ? new StringBuffer().append("\u838e\u62c9: ").append(scriptLine).toString() : scriptLine;
                        final String finalLine = (level.cmdArg1[level.triggerCommands[activeTrigger][scriptStep]] == 2) ? new StringBuffer().append("\u5409\u9c81: ").append(prefixedLine).toString() : prefixedLine;
                        // Counts extra pages at 2 * fontUnit characters each. With fontUnit 8, a
                        // 40-character line gives 39 / 16 = 2, so it shows pages 0 to 2 before the
                        // script moves on.
                        final byte totalLines = (byte) ((finalLine.length() - 1) / (fontUnit << 1));
                        if (textScroll < totalLines) {
                            ++textScroll;
                            break;
                        }
                        this.runScript(currentLevelIndex, true);
                        break;
                    }
                    case 7:
                        if (key != FIRE && key != -6) {
                            break;
                        }
                        this.runScript(currentLevelIndex, true);
                        break;
                    case 8:
                        if (key != FIRE && key != -6) {
                            break;
                        }
                        this.runScript(currentLevelIndex, true);
                        break;
                    default:
                        break;
                }
                break;
            }
            // System menu: row 0 resumes play, row 1 saves and row 2 returns to the title.
            case 1: {
                switch (key) {
                    case -7:
                        if (menuCursor >= 0) {
                            screenState = 0;
                        }
                        break;
                    case -6:
                    case FIRE:
                        if (menuCursor == 0) {
                            screenState = 0;
                            break;
                        }
                        if (menuCursor == 1) {
                            // -1 makes the scene paint a saving message during the save, then -2
                            // or -3 shows the result for 200 ms. A chapter number below 100 makes
                            // saveGame write map state too.
                            menuCursor = -1;
                            this.waitFrames(100);
                            menuCursor = this.saveGame(chapter) ? (byte) -2 : (byte) -3;
                            this.waitFrames(200);
                            screenState = 0;
                            break;
                        }
                        if (menuCursor == 2) {
                            // The back buffer is freed before the title; handleInput creates it
                            // again when a game starts.
                            backBuffer = null;
                            System.gc();
                            this.showTitle();
                        }
                        break;
                    case UP:
                        --menuCursor;
                        if (menuCursor == -1) {
                            menuCursor = 2;
                        }
                        break;
                    case DOWN:
                        ++menuCursor;
                        if (menuCursor == 3) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Main menu: rows 0 to 4 open stats, bag, equipment, skills and quest text.
            case 2: {
                switch (key) {
                    case -7:
                        screenState = 0;
                        break;
                    case -6:
                    case FIRE:
                        if (menuCursor == 0) {
                            screenState = 3;
                            menuCursor = 0;
                            break;
                        }
                        if (menuCursor == 3) {
                            screenState = 6;
                            menuCursor = 0;
                            this.buildUnlockedList();
                            break;
                        }
                        if (menuCursor == 1) {
                            this.openBag(0);
                            break;
                        }
                        if (menuCursor == 2) {
                            screenState = 11;
                            menuCursor = 0;
                            break;
                        }
                        if (menuCursor == 4) {
                            screenState = 8;
                        }
                        break;
                    case UP:
                        --menuCursor;
                        if (menuCursor == -1) {
                            menuCursor = 4;
                        }
                        break;
                    case DOWN:
                        ++menuCursor;
                        if (menuCursor == 5) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:
            case 11: {
                switch (key) {
                    case -7:
                        // Going back puts the main menu cursor on the row this screen came from: 0
                        // for stats, 2 for equipment.
                        menuCursor = ((screenState == 3) ? ((byte) 0) : ((byte) 2));
                        screenState = 2;
                        break;
                    case UP:
                        menuCursor = 0;
                        break;
                    case DOWN:
                        // The second hero can be selected only while the party has two members.
                        if (partySize == 2) {
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                switch (key) {
                    case -7:
                        screenState = 2;
                        menuCursor = 1;
                        break;
                    case -6:
                    case FIRE:
                        if (listItems.length > 0) {
                            // The details screen starts with hero 0 as the receiver (textScroll
                            // 0).
                            screenState = 5;
                            textScroll = 0;
                            selectedId = listItems[listCursor];
                        }
                        break;
                    case UP:
                        if (listCursor > 0) {
                            --listCursor;
                        }
                        break;
                    case DOWN:
                        if (listCursor < listItems.length - 1) {
                            ++listCursor;
                        }
                        break;
                    default:
                        // Other keys go to Menu, which returns true when the tab changed; the list
                        // is then rebuilt for the new tab and the cursor reset.
                        if (Menu.handleKey(key)) {
                            listItems = this.listIndexRange(this.categoryStart[Menu.selected], this.categoryEnd[Menu.selected], false);
                            listCursor = 0;
                        }
                        break;
                }
                break;
            }
            case 5: {
                switch (key) {
                    case -7:
                        screenState = 4;
                        break;
                    case -6:
                    case FIRE:
                        // Tab 3 is medicines. They add the item's life and morale to the chosen
                        // hero, capped at that hero's maximums.
                        if (Menu.selected == 3) {
                            stats[2 + 10 * textScroll] += this.getItemStat(selectedId, 1);
                            stats[4 + 10 * textScroll] += this.getItemStat(selectedId, 3);
                            if (stats[2 + 10 * textScroll] > stats[1 + 10 * textScroll]) {
                                stats[2 + 10 * textScroll] = stats[1 + 10 * textScroll];
                            }
                            if (stats[4 + 10 * textScroll] > stats[3 + 10 * textScroll]) {
                                stats[4 + 10 * textScroll] = stats[3 + 10 * textScroll];
                            }
                        } else {
                            // Equipment slot is tab + 3 * hero; the body tab for hero 1 is slot 4.
                            // The item already in that slot goes back to the bag before the new
                            // one is placed.
                            final byte slot = (byte) (Menu.selected + 3 * textScroll);
                            ++itemCounts[equipped[slot]];
                            equipped[slot] = selectedId;
                        }
                        // The bag count drops for both uses; when it reaches zero the list is
                        // rebuilt, because the item would no longer be listed.
                        --itemCounts[selectedId];
                        if (itemCounts[selectedId] == 0) {
                            this.openBag(Menu.selected);
                        }
                        break;
                    case UP:
                        textScroll = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            textScroll = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6: {
                switch (key) {
                    case -7:
                        screenState = 2;
                        menuCursor = 3;
                        break;
                    case UP:
                        if (listCursor > 0) {
                            --listCursor;
                            selectedId = this.unlockedSkills[listCursor];
                        }
                        break;
                    case LEFT:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            this.buildUnlockedList();
                        }
                        break;
                    case RIGHT:
                        if (partySize == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            this.buildUnlockedList();
                        }
                        break;
                    case DOWN:
                        if (listCursor < this.unlockedSkills.length - 1) {
                            ++listCursor;
                            selectedId = this.unlockedSkills[listCursor];
                        }
                        break;
                    case FIRE:
                        // Only healing skills 10 to 13 can be cast from this menu, and only when
                        // the listed hero has enough morale.
                        if (selectedId >= 10 && selectedId <= 13 && skillCost[selectedId] <= stats[4 + menuCursor * 10]) {
                            screenState = 7;
                            subCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7: {
                switch (key) {
                    case -7:
                        screenState = 6;
                        break;
                    case UP:
                        subCursor = 0;
                        break;
                    case DOWN:
                        subCursor = 1;
                        break;
                    case FIRE: {
                        // Heal amount in twentieths of maximum life: 4, 16, 7 or 12. For max life
                        // 100, current 50 and skill 10, the result is 50 + 100 * 4 / 20 = 70.
                        // paintMagicMenu previews the same formula, so both must change together.
                        final int healPercent = (selectedId == 10) ? 4 : ((selectedId == 11) ? 16 : ((selectedId == 12) ? 7 : ((selectedId == 13) ? 12 : 0)));
                        short saraLife = (short) (stats[2] + stats[1] * healPercent / 20);
                        short jiluLife = (short) (stats[12] + stats[11] * healPercent / 20);
                        if (saraLife > stats[1]) {
                            saraLife = stats[1];
                        }
                        if (jiluLife > stats[11]) {
                            jiluLife = stats[11];
                        }
                        // Skills 10 and 11 heal the hero picked with subCursor; 12 and 13 heal
                        // both heroes.
                        if (selectedId <= 11) {
                            if (subCursor == 0) {
                                stats[2] = saraLife;
                            } else {
                                stats[12] = jiluLife;
                            }
                        } else {
                            stats[2] = saraLife;
                            stats[12] = jiluLife;
                        }
                        // The cost comes from slot 14, hero 1's morale; skills 10 to 13 are in
                        // hero 1's range.
                        stats[14] -= skillCost[selectedId];
                        screenState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 8: {
                switch (key) {
                    case -7:
                    case FIRE:
                        screenState = 2;
                        menuCursor = 4;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Shop opened by script command 14. menuCursor holds the category, and 4 means
            // selling. The right soft key closes it and lets the script go on.
            case 9: {
                switch (key) {
                    case -7:
                        screenState = 0;
                        this.runScript(currentLevelIndex, true);
                        break;
                    case -6:
                    case FIRE:
                        if (listItems.length == 0) {
                            break;
                        }
                        selectedId = listItems[listCursor];
                        if (menuCursor == 4) {
                            // Selling pays half the price, rounded down; an item priced 35 gives
                            // 17 gold. The cursor resets once the item's last copy is sold.
                            gold += itemPrices[selectedId] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            --itemCounts[selectedId];
                            if (itemCounts[selectedId] == 0) {
                                listCursor = 0;
                            }
                            break;
                        }
                        // Buying needs enough gold and fewer than 99 copies; otherwise the key
                        // does nothing.
                        if (itemPrices[selectedId] <= gold && itemCounts[selectedId] < 99) {
                            gold -= itemPrices[selectedId];
                            ++itemCounts[selectedId];
                        }
                        break;
                    case UP:
                        if (listCursor > 0) {
                            --listCursor;
                        }
                        break;
                    case RIGHT:
                        // RIGHT opens the details screen, and actionMode 1 brings the player back
                        // to the shop afterwards.
                        if (listItems.length > 0) {
                            screenState = 10;
                            actionMode = 1;
                            selectedItem = listItems[listCursor];
                        }
                        break;
                    case DOWN:
                        if (listCursor < listItems.length - 1) {
                            ++listCursor;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10: {
                switch (key) {
                    case -7:
                    case -6:
                    case FIRE:
                        // From the shop the player returns to it; from battle (actionMode 0) the
                        // battle screen is restored.
                        if (actionMode == 1) {
                            screenState = 9;
                            break;
                        }
                        screen = 2;
                        screenState = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the learned skill list for the hero in menuCursor (ids 1-6 or 7-13) in two passes,
     * one to size the array and one to fill it, then selects the first entry.
     */
    private void buildUnlockedList() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; ++i) {
                if (learned[i] == 1) {
                    ++count;
                }
            }
            this.unlockedSkills = new byte[count];
            byte length = 0;
            for (byte i = 1; i <= 6; ++i) {
                if (learned[i] == 1) {
                    this.unlockedSkills[length++] = i;
                }
            }
        } else {
            for (byte i = 7; i <= 13; ++i) {
                if (learned[i] == 1) {
                    ++count;
                }
            }
            this.unlockedSkills = new byte[count];
            byte length = 0;
            for (byte i = 7; i <= 13; ++i) {
                if (learned[i] == 1) {
                    this.unlockedSkills[length++] = i;
                }
            }
        }
        listCursor = 0;
        selectedId = this.unlockedSkills[listCursor];
    }

    /**
     * Opens the bag on the given tab: four tab labels with icon frames 22 to 25 at panelWidth / 5
     * pixels each, then lists the owned items of that tab.
     */
    private void openBag(final int tab) {
        screenState = 4;
        listCursor = 0;
        Menu.init(0, new String[] {"\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1"}, new int[] {22, 23, 24, 25}, panelWidth / 5);
        Menu.selected = tab;
        listItems = this.listIndexRange(this.categoryStart[Menu.selected], this.categoryEnd[Menu.selected], false);
    }

    /**
     * Raises one hero a level, up to the cap of 20, growing stats by formulas that use the
     * expTable ratio and the new level. Maximum life and morale grow first and are refilled, so
     * the attack and defence gains use the new maximum life and the magic gains use the new
     * maximum morale.
     */
    private void levelUpHero(final byte hero) {
        if (stats[hero * 10] >= 20) {
            return;
        }
        stats[hero * 10]++;
        // The two heroes differ only in the life and morale factors (13/10 and 3/2 for hero 0, 3/2
        // and 6/5 for hero 1). For hero 0 going to level 2 with attack 25 and defence 30: 1 * 30 *
        // 13 / (2 * 2 * 10) = 9, so max life becomes 54.
        if (hero == 0) {
            stats[hero * 10 + 1] += expTable[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 5], stats[hero * 10 + 6]) * 13
                    / (expTable[stats[hero * 10]] * stats[hero * 10] * 10);
            stats[hero * 10 + 3] += expTable[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 7], stats[hero * 10 + 8]) * 3
                    / (expTable[stats[hero * 10]] * stats[hero * 10] * 2);
        } else {
            stats[hero * 10 + 1] += expTable[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 5], stats[hero * 10 + 6]) * 3
                    / (expTable[stats[hero * 10]] * stats[hero * 10] * 2);
            stats[hero * 10 + 3] += expTable[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 7], stats[hero * 10 + 8]) * 6
                    / (expTable[stats[hero * 10]] * stats[hero * 10] * 5);
        }
        stats[hero * 10 + 2] = stats[hero * 10 + 1];
        stats[hero * 10 + 4] = stats[hero * 10 + 3];
        stats[hero * 10 + 5] += stats[hero * 10 + 1] * expTable[stats[hero * 10] - 1] * 4 / (expTable[stats[hero * 10]] * stats[hero * 10] * 3);
        stats[hero * 10 + 6] += stats[hero * 10 + 1] * expTable[stats[hero * 10] - 1] * 4 / (expTable[stats[hero * 10]] * stats[hero * 10] * 3);
        stats[hero * 10 + 7] += stats[hero * 10 + 3] / stats[hero * 10];
        stats[hero * 10 + 8] += stats[hero * 10 + 3] / stats[hero * 10];
        // Agility grows by the new level number.
        stats[hero * 10 + 9] += stats[hero * 10];
    }

    /**
     * Returns the item ids from first to last inclusive. With all set it returns every id;
     * otherwise only ids with a positive count, counted first so the array is sized exactly. The
     * result is empty when nothing qualifies.
     */
    private byte[] listIndexRange(int first, int last, boolean all) {
        byte[] result;
        if (all) {
            result = new byte[last - first + 1];
            for (int i = result.length - 1; i >= 0; i--) {
                result[i] = (byte) (i + first);
            }
        } else {
            byte count = 0;
            for (int i = first; i <= last; i++) {
                if (itemCounts[i] > 0) {
                    count++;
                }
            }
            result = new byte[count];
            byte next = 0;
            for (int i = first; i <= last; i++) {
                if (itemCounts[i] > 0) {
                    result[next] = (byte) i;
                    next++;
                }
            }
        }
        return result;
    }

    /**
     * Decodes one bonus of an item from itemStatBits, using the per-hero stat slot order of stats.
     * A 6-bit value of 63 in the life or morale fields stands for 300, a full restore. Item 23
     * holds 4032 = 63 << 6, so it gives 300 life.
     */
    private short getItemStat(byte itemId, int statIndex) {
        short value = 0;
        switch (statIndex) {
            case 1:
            case 2:
                value = (short) (itemStatBits[itemId] >> 6 & 0x3f);
                if (value == 63) {
                    value = 300;
                }
                break;
            case 3:
            case 4:
                value = (short) (itemStatBits[itemId] & 0x3f);
                if (value == 63) {
                    value = 300;
                }
                break;
            case 5:
                value = (short) (itemStatBits[itemId] >> 26 & 0x3f);
                break;
            case 6:
                value = (short) (itemStatBits[itemId] >> 21 & 0x1f);
                break;
            case 7:
                // Bit 20 is worth 6 magic attack, and item 19 gets 4 more on top.
                value = (short) ((itemStatBits[itemId] >> 20 & 1) * 6 + (itemId == 19 ? 4 : 0));
                break;
            case 8:
                value = (short) (itemStatBits[itemId] >> 16 & 0xf);
                break;
            case 9:
                value = (short) (itemStatBits[itemId] >> 12 & 0xf);
                // A 4-bit agility value of 1 is read as -3.
                if (value == 1) {
                    value = -3;
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Gives a hero stat including the bonuses of that hero's three equipped items; slots 20 and
     * above (enemy and experience) are returned as stored. Index 15 reads hero 1's attack plus the
     * attack bonuses in slots 3 to 5.
     */
    private short getHeroStat(int index) {
        if (index > 19) {
            return stats[index];
        }
        return (short) (stats[index] + getItemStat(equipped[0 + (index >= 10 ? 3 : 0)], index % 10)
                + getItemStat(equipped[1 + (index >= 10 ? 3 : 0)], index % 10)
                + getItemStat(equipped[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * Draws the map, then the overlay for the current screenState.
     */
    private void paintScene(Graphics graphics) {
        levels[currentLevelIndex].drawMap(graphics, facing, playerX, playerY);
        switch (screenState) {
            case 0:
                if (autoSaveFlag == 1) {
                    drawMessage(graphics, "\u81ea\u52a8\u5b58\u76d8\u4e2d...");
                }
                break;
            case 1:
                if (menuCursor == -1) {
                    drawMessage(graphics, "\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019");
                    break;
                }
                if (menuCursor == -2) {
                    drawMessage(graphics, "\u5b58\u76d8\u5b8c\u6bd5");
                    break;
                }
                if (menuCursor == -3) {
                    drawMessage(graphics, "\u5b58\u76d8\u5931\u8d25");
                    break;
                }
                drawMenu(graphics, new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6",
                        "\u8fd4\u56de\u4e3b\u83dc\u5355"}, menuCursor, 64, 64, true);
                break;
            case 2: {
                drawMenu(graphics, new String[] {"\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u6cd5\u672f", "\u4efb\u52a1"},
                        menuCursor, 64, 64, true);
                String goldText = Integer.toString(gold);
                int goldX = 128 - goldText.length() * font.charWidth('0');
                manSheet.drawFrame(graphics, 21, goldX - 18, 23);
                // The gold figure gets a one-pixel outline by drawing it grey at four offsets
                // before drawing it white in the middle.
                graphics.setColor(192, 192, 192);
                graphics.drawString(goldText, goldX - 1 - 5, 2, 20);
                graphics.drawString(goldText, goldX + 1 - 5, 2, 20);
                graphics.drawString(goldText, goldX - 5, 1, 20);
                graphics.drawString(goldText, goldX - 5, 3, 20);
                graphics.setColor(16777215);
                graphics.drawString(goldText, goldX - 5, 2, 20);
                break;
            }
            case 3:
                paintHeroStats(graphics, menuCursor);
                break;
            case 4:
                paintItemList(graphics, -1);
                break;
            case 5:
                paintItemInfo(graphics, true, selectedId, Menu.selected);
                break;
            case 6:
                paintSkillMenu(graphics);
                break;
            case 7:
                paintMagicMenu(graphics);
                break;
            case 8:
                drawMessage(graphics, questText);
                break;
            case 9:
                // The shop draws the map a second time before the list goes on top.
                levels[currentLevelIndex].drawMap(graphics, facing, playerX, playerY);
                paintItemList(graphics, menuCursor);
                break;
            case 10:
                paintItemInfo(graphics, false, selectedItem, actionMode == 1 ? -1 : 3);
                break;
            case 11:
                paintEquipMenu(graphics, menuCursor);
                break;
            default:
                break;
        }
        graphics.translate(0, 0);
    }

    /**
     * Raises each hero at most one level per call when their experience reaches the next
     * threshold, and grants skills at fixed levels. It returns a mask: 1 for hero 0, 2 for hero 1,
     * 3 for both. Hero 0 at level 3 with 130 experience passes expThresholds[4] = 124, reaches
     * level 4 and learns skill 1.
     */
    private byte checkLevelUps() {
        byte levelUps = 0;
        if (stats[30] >= expThresholds[stats[0] + 1]) {
            levelUpHero((byte) 0);
            levelUps++;
            if (stats[0] >= 4) {
                learned[1] = 1;
            }
            if (stats[0] >= 11) {
                learned[2] = 1;
            }
        }
        // Hero 1's experience is checked whether or not hero 1 is in the party.
        if (stats[31] >= expThresholds[stats[10] + 1]) {
            levelUpHero((byte) 1);
            levelUps += 2;
            if (stats[10] >= 8) {
                learned[8] = 1;
            }
            if (stats[10] >= 15) {
                learned[9] = 1;
            }
            if (stats[10] >= 16) {
                learned[13] = 1;
            }
        }
        return levelUps;
    }

    /**
     * Plays a four-step fade of 100 ms each, loads the enemy into stats slots 20 to 29, and
     * switches to the battle screen with hero 0 to act first. It blocks for about 400 ms on the
     * calling thread.
     */
    private void startBattle(final byte enemy, final byte sprite) {
        transitionPhase = 1;
        while (transitionPhase <= 4) {
            this.waitFrames(100);
            ++transitionPhase;
        }
        transitionPhase = 0;
        maxPartyIndex = (byte) (partySize - 1);
        enemyId = enemy;
        enemySprite = sprite;
        // Unpacks one byte per stat from the top down. Enemy 1's 19401231 splits into bytes 1, 40,
        // 10 and 15: level 1, max life 40, morale 10, attack 15.
        stats[20] = (short) (enemyStatBits[enemy] >> 24 & 0xFF);
        stats[21] = (short) (enemyStatBits[enemy] >> 16 & 0xFF);
        stats[22] = stats[21];
        stats[23] = (short) (enemyStatBits[enemy] >> 8 & 0xFF);
        stats[24] = stats[23];
        stats[25] = (short) (enemyStatBits[enemy] & 0xFF);
        stats[26] = (short) (enemyDefenseBits[enemy] >> 24 & 0xFF);
        stats[27] = (short) (enemyDefenseBits[enemy] >> 16 & 0xFF);
        stats[28] = (short) (enemyDefenseBits[enemy] >> 8 & 0xFF);
        stats[29] = (short) (enemyDefenseBits[enemy] & 0xFF);
        refreshFlag = -1;
        screen = 2;
        battleState = 0;
        battleMenuIndex = 0;
        spellFlash = 0;
        activeHero = 0;
        targetHero = 0;
        System.gc();
    }

    /**
     * Draws the battle screen from the shared battle fields. It is not only a painter: in the
     * skill and item lists it clamps listIndex and sets battleSelection, which handleBattleKey
     * then reads. An item the key handler acts on therefore always matches what was last drawn.
     */
    private void paintBattle(final Graphics graphics) {
        maxPartyIndex = (byte) (partySize - 1);
        int sceneX = 1;
        int sceneY = 65;
        if (sideStance == 1) {
            sceneX += 48;
            sceneY += 12;
        }
        int frame = enemySprite;
        if (battleState < 0) {
            frame += statusFlags[2];
        }
        graphics.setColor(86, 216, 54);
        graphics.fillRect(0, 0, 128, 128);
        // The enemy is drawn before the heroes normally, and after them while its own action
        // offset is set, so an attacking enemy appears in front.
        if (stats[22] > 0 && statusFlags[2] == 0) {
            enemySheet.drawFrame(graphics, frame, sceneX, sceneY);
        }
        if (spellFlash > 0) {
            manSheet.drawFrame(graphics, 15, 1, 65);
        }
        if (maxPartyIndex == 1) {
            // Hero 1 is drawn only with two heroes, in its action pose while an action animates.
            manSheet.drawFrame(graphics, ((battleState >= 0) ? 0 : 1) + 12, 144, 87);
        }
        manSheet.drawFrame(graphics, ((battleState >= 0) ? 0 : statusFlags[0]) + 9, 96, 85);
        if (stats[22] > 0 && statusFlags[2] > 0) {
            enemySheet.drawFrame(graphics, frame, sceneX, sceneY);
        }
        // Result panel for a win, a defeat or fleeing; a win also lists the messages endBattle
        // collected, centred as a block.
        if (battleState == 4) {
            graphics.setColor(4620980);
            graphics.fillRect(0, 128 - font.getHeight() - 6, 128, font.getHeight() + 6);
            graphics.setColor(6266528);
            graphics.drawLine(0, 128 - font.getHeight() - 6, 127, 128 - font.getHeight() - 6);
            graphics.drawLine(127, 127, 127, 128 - font.getHeight() - 6);
            graphics.drawLine(0, 128 - font.getHeight() - 6, 0, 127);
            graphics.drawLine(0, 127, 127, 127);
            graphics.setColor(9800176);
            graphics.drawString((battleResult == 0) ? "\u6218\u6597\u80dc\u5229" : ((battleResult == 1) ? "\u6218\u6597\u5931\u8d25" : "\u79bb\u5f00\u6218\u6597"), 64, 128 - font.getHeight() - 3, 17);
            if (battleResult == 0) {
                drawPanel(graphics, 0, 64 - (font.getHeight() + 2) * messageCount / 2 - 10, 128, 64 + (font.getHeight() + 2) * messageCount / 2 + 10, true);
                graphics.setColor(16777215);
                for (byte b2 = 0; b2 < messageCount; ++b2) {
                    graphics.drawString(messageLines[b2], 64, 64 - (font.getHeight() + 2) * messageCount / 2 - 10 + b2 * (font.getHeight() + 2) + 13, 17);
                }
            }
            return;
        }
        if (battleState < 0) {
            if (targetIndex < 2) {
                this.paintPartyMenu(graphics, targetIndex, -1);
            } else {
                this.paintPartyMenu(graphics, activeHero, -1);
            }
            if (castSkill > 0) {
                // The skill name banner is as wide as the name in half-glyph widths on each side
                // of the centre.
                drawPanel(graphics, 58 - skillNames[castSkill].length() * (font.charWidth('\u4e2d') >> 1), 4, 70 + skillNames[castSkill].length() * (font.charWidth('\u4e2d') >> 1), 4 + font.getHeight() + 6, true);
                graphics.setColor(16777215);
                graphics.drawString(skillNames[castSkill], 64, 7, 17);
            }
            if (damageSlot >= 0) {
                int dmgX;
                int dmgY;
                // Number position follows the damageSlot groups: 0-2 over hero 0, 3-5 over hero 1
                // and 6-8 over the enemy.
                if (damageSlot < 3) {
                    dmgX = 110;
                    dmgY = 70;
                } else if (damageSlot < 6) {
                    dmgX = 158;
                    dmgY = 82;
                } else {
                    dmgX = 15;
                    dmgY = 60;
                }
                graphics.setColor(255, 255, 255);
                // A zero in a damage slot (kind 0) means a dodge and shows a dodge label instead
                // of 0.
                final String dmgText = (lastDamage == 0 && damageSlot % 3 == 0) ? "\u8eb2\u95ea" : String.valueOf(lastDamage);
                graphics.drawString(dmgText, dmgX - 1, dmgY, 17);
                graphics.drawString(dmgText, dmgX, dmgY - 1, 17);
                graphics.drawString(dmgText, dmgX + 1, dmgY, 17);
                graphics.drawString(dmgText, dmgX, dmgY + 1, 17);
                graphics.setColor(colors[damageSlot % 3]);
                graphics.drawString(dmgText, dmgX, dmgY, 17);
            }
        } else {
            this.paintPartyMenu(graphics, activeHero, battleMenuIndex);
            if (battleState == 1 || battleState == 2) {
                byte skillCount = 0;
                byte[] skillIds;
                byte skillNum;
                String[] names;
                byte[] values;
                if (battleState == 1) {
                    if (activeHero == 0) {
                        // The list holds the acting hero's learned skills: ids 1-6 for hero 0,
                        // 7-13 for hero 1.
                        for (byte b3 = 1; b3 <= 6; ++b3) {
                            if (learned[b3] == 1) {
                                ++skillCount;
                            }
                        }
                        skillIds = new byte[skillCount];
                        skillNum = 0;
                        for (byte b3 = 1; b3 <= 6; ++b3) {
                            if (learned[b3] == 1) {
                                skillIds[skillNum++] = b3;
                            }
                        }
                    } else {
                        for (byte b3 = 7; b3 <= 13; ++b3) {
                            if (learned[b3] == 1) {
                                ++skillCount;
                            }
                        }
                        skillIds = new byte[skillCount];
                        skillNum = 0;
                        for (byte b3 = 7; b3 <= 13; ++b3) {
                            if (learned[b3] == 1) {
                                skillIds[skillNum++] = b3;
                            }
                        }
                    }
                    names = new String[skillNum];
                    values = new byte[skillNum];
                    for (byte b3 = 0; b3 < skillNum; ++b3) {
                        names[b3] = skillNames[skillIds[b3]];
                        values[b3] = skillCost[skillIds[b3]];
                    }
                } else {
                    // The item list holds owned medicines, ids 20 to 29, with their counts.
                    skillIds = this.listIndexRange(20, 29, false);
                    skillNum = (byte) skillIds.length;
                    names = new String[skillNum];
                    values = new byte[skillNum];
                    for (byte b3 = 0; b3 < skillNum; ++b3) {
                        names[b3] = itemNames[skillIds[b3]];
                        values[b3] = itemCounts[skillIds[b3]];
                    }
                }
                drawPanel(graphics, 128 - panelWidth >> 1, 128 - panelHeight >> 1, (128 - panelWidth >> 1) + panelWidth, (128 - panelHeight >> 1) + panelHeight, true);
                if (skillNum == 0) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u7a7a", (128 - panelWidth >> 1) + (panelWidth >> 1), (128 - panelHeight >> 1) + (panelHeight >> 1), 17);
                } else {
                    // UP and DOWN change listIndex without bounds, so it is clamped here each
                    // paint.
                    if (listIndex < 0) {
                        listIndex = 0;
                    }
                    if (listIndex >= skillNum) {
                        listIndex = (byte) (skillNum - 1);
                    }
                    battleSelection = skillIds[listIndex];
                    if (battleState == 2) {
                        // A negative selection marks an item id, which is how applyAction tells
                        // items from skills.
                        battleSelection = (byte) (-battleSelection);
                    }
                    // Scrolls so the selected row is second from the top where possible. With 8
                    // visible rows, 10 entries and cursor 5, the offset 4 is clamped to 10 - 8 =
                    // 2.
                    final int visibleRows = (panelHeight - 8) / (font.getHeight() + 2);
                    byte scrollOffset = (byte) (listIndex - 1);
                    if (scrollOffset > skillNum - visibleRows) {
                        scrollOffset = (byte) (skillNum - visibleRows);
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    fillBox(graphics, (128 - panelWidth >> 1) + 5, (listIndex - scrollOffset) * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 16, (128 - panelWidth >> 1) + panelWidth - 10, (listIndex - scrollOffset) * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 24 + font.getHeight());
                    for (byte i = 0; i < visibleRows && scrollOffset + i < skillNum; ++i) {
                        graphics.setColor((scrollOffset + i == listIndex) ? 9800176 : 16777215);
                        // Skills costing more than the hero's morale are drawn in a warning color.
                        if (battleState == 1 && skillCost[skillIds[scrollOffset + i]] > stats[4 + activeHero * 10]) {
                            graphics.setColor(16275456);
                        }
                        graphics.drawString(names[scrollOffset + i], (128 - panelWidth >> 1) + 13, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 20, 20);
                        graphics.drawString(String.valueOf(values[scrollOffset + i]), (128 - panelWidth >> 1) + panelWidth - 20, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 20, 24);
                        // The selected item row gets a small arrow pointing at the RIGHT key's
                        // details view.
                        if (battleState == 2 && scrollOffset + i == listIndex) {
                            graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 50, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 14, (128 - panelWidth >> 1) + panelWidth - 50, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 18);
                            graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 49, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 15, (128 - panelWidth >> 1) + panelWidth - 49, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 17);
                            graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 48, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 16, (128 - panelWidth >> 1) + panelWidth - 48, i * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 16);
                        }
                    }
                    if (skillNum > visibleRows) {
                        drawBar(graphics, (128 - panelWidth >> 1) + panelWidth - 10, 34, 3, (font.getHeight() + 2) * visibleRows, scrollOffset, skillNum - scrollOffset - visibleRows, visibleRows);
                    }
                }
            }
        }
        if (this.lowMorale) {
            drawMessage(graphics, "\u58eb\u6c14\u4e0d\u8db3");
        }
        System.gc();
    }

    /**
     * Handles one battle key according to battleState: command choice, skill or item list, target
     * choice, or dismissing the result.
     */
    private void handleBattleKey(final int key) {
        if (restartPending) {
            // Jumping the timer to 30 lets the next paint end the defeat screen at once.
            this.restartTimer = 30;
            return;
        }
        if (this.lowMorale) {
            this.lowMorale = false;
            return;
        }
        switch (battleState) {
            case 0: {
                switch (key) {
                    case -6:
                    case FIRE: {
                        switch (battleMenuIndex) {
                            case 0:
                                // A plain attack is action 0 against side 2, the enemy.
                                this.takeTurn(activeHero, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battleState = 1;
                                listIndex = 0;
                                break;
                            case 2:
                                battleState = 2;
                                listIndex = 0;
                                break;
                            case 3:
                                this.endBattle(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Directions pick a command directly: up attack, down magic, left item, right
                    // flee. needRedraw false makes the next paint redraw only the party panel.
                    case UP:
                        battleMenuIndex = 0;
                        this.needRedraw = false;
                        break;
                    case LEFT:
                        battleMenuIndex = 2;
                        this.needRedraw = false;
                        break;
                    case RIGHT:
                        battleMenuIndex = 3;
                        this.needRedraw = false;
                        break;
                    case DOWN:
                        battleMenuIndex = 1;
                        this.needRedraw = false;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                switch (key) {
                    case -7:
                        battleState = 0;
                        break;
                    case -6:
                    case FIRE:
                        // Not enough morale shows the message and uses no turn.
                        if (skillCost[battleSelection] > stats[4 + activeHero * 10]) {
                            this.lowMorale = true;
                            break;
                        }
                        // Healing skills 10 to 13 need a hero target; any other skill goes
                        // straight at the enemy.
                        if (battleSelection >= 10 && battleSelection <= 13) {
                            battleState = 3;
                            targetHero = 0;
                            break;
                        }
                        this.takeTurn(activeHero, (byte) 2, battleSelection);
                        break;
                    case UP:
                        --listIndex;
                        break;
                    case DOWN:
                        ++listIndex;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                switch (key) {
                    case -7:
                        battleState = 0;
                        break;
                    case -6:
                    case FIRE:
                        if (this.listIndexRange(20, 29, false).length == 0) {
                            break;
                        }
                        // With two heroes the player picks who gets the item; alone it goes to
                        // hero 0.
                        if (maxPartyIndex == 1) {
                            battleState = 3;
                            targetHero = 0;
                            break;
                        }
                        this.takeTurn(activeHero, (byte) 0, battleSelection);
                        break;
                    case UP:
                        --listIndex;
                        break;
                    case RIGHT:
                        // Opens the item details on the map screen; screen state 10 restores the
                        // battle screen when it closes.
                        if (this.listIndexRange(20, 29, false).length > 0) {
                            screen = 1;
                            screenState = 10;
                            actionMode = 0;
                            selectedItem = (byte) (-battleSelection);
                        }
                        break;
                    case DOWN:
                        ++listIndex;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3: {
                switch (key) {
                    case -7:
                        if (battleSelection > 0) {
                            battleState = 1;
                            break;
                        }
                        battleState = 2;
                        break;
                    case -6:
                    case FIRE:
                        this.takeTurn(activeHero, targetHero, battleSelection);
                        break;
                    case UP:
                    case RIGHT:
                        // Hero 1 can be targeted only while present; menuSide follows so the panel
                        // shows the target's values.
                        if (maxPartyIndex == 1) {
                            targetHero = 1;
                            this.menuSide = 1;
                        }
                        break;
                    case LEFT:
                    case DOWN:
                        targetHero = 0;
                        this.menuSide = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                if (key != FIRE && key != -6) {
                    break;
                }
                // Hero 1 rejoins after the battle with at least 1 life.
                if (this.jiluFell) {
                    this.jiluFell = false;
                    partySize = 2;
                    if (stats[12] == 0) {
                        stats[12] = 1;
                    }
                }
                screen = 1;
                // Going back to the map with this enemy id lets victory scripts (condition type 5)
                // match on the trigger scan that follows.
                beatenEnemy = enemyId;
                this.selectTrigger();
                this.waitFrames(200);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resolves one hero's action, then moves the turn on. When the last hero has acted, the enemy
     * attacks a random hero, using its special skill half the time. Alone, hero 0 acts, activeHero
     * becomes 1 > 0, so it jumps to 2 and the enemy acts before the turn returns to hero 0.
     */
    private void takeTurn(final byte actor, final byte target, final byte action) {
        battleState = -1;
        this.applyAction(actor, target, action);
        battleMenuIndex = 0;
        // Enemy life at or below 0 ends the battle as a win before the enemy can act.
        if (stats[22] <= 0) {
            this.endBattle(0);
        } else {
            ++activeHero;
            if (activeHero > maxPartyIndex) {
                activeHero = 2;
            } else {
                targetHero = activeHero;
            }
            if (activeHero == 2) {
                this.applyAction(2, randomInt(maxPartyIndex + 1), (randomInt(2) == 0) ? specialSkill[enemyId] : 0);
                // Hero 0 at 0 life is a defeat; hero 1 at 0 only leaves the party until the battle
                // ends.
                if (stats[2] <= 0) {
                    this.endBattle(1);
                    return;
                }
                if (stats[12] <= 0) {
                    partySize = 1;
                    this.jiluFell = true;
                }
                activeHero = 0;
                targetHero = 0;
                this.menuSide = 0;
            }
            battleState = 0;
        }
    }

    /**
     * Carries out one action from `side` on `other` (0 and 1 are heroes, 2 is the enemy) and
     * animates it with 500 ms pauses. A negative action is an item id, 0 to 3 are physical
     * attacks, 10 to 13 heals, and all others magic.
     */
    private void applyAction(final int side, final int other, final int action) {
        targetIndex = (byte) other;
        castSkill = (byte) action;
        sideStance = 0;
        damageSlot = -1;
        if (action >= 0) {
            // Morale is paid up front; action 0 costs nothing.
            stats[4 + side * 10] -= skillCost[action];
        }
        if (action < 0) {
            statusFlags[side] = 0;
            itemCounts[-action]--;
            final short oldHp = stats[2 + other * 10];
            final short oldMp = stats[4 + other * 10];
            stats[2 + 10 * other] += this.getItemStat((byte) (-action), 1);
            stats[4 + 10 * other] += this.getItemStat((byte) (-action), 3);
            if (stats[2 + 10 * other] > stats[1 + 10 * other]) {
                stats[2 + 10 * other] = stats[1 + 10 * other];
            }
            if (stats[4 + 10 * other] > stats[3 + 10 * other]) {
                stats[4 + 10 * other] = stats[3 + 10 * other];
            }
            // Only the amount actually gained after capping is shown, and a full hero shows
            // nothing.
            final short hpGain = (short) (stats[2 + 10 * other] - oldHp);
            final short mpGain = (short) (stats[4 + 10 * other] - oldMp);
            if (hpGain > 0) {
                lastDamage = hpGain;
                damageSlot = (byte) (1 + other * 3);
                this.waitFrames(500);
            }
            if (mpGain > 0) {
                lastDamage = mpGain;
                damageSlot = (byte) (2 + other * 3);
                this.waitFrames(500);
            }
        } else if (action <= 3) {
            if (other == 0) {
                sideStance = -1;
            }
            if (other == 1) {
                sideStance = 1;
            }
            statusFlags[side] = 1;
            this.waitFrames(500);
            damageSlot = (byte) (other * 3);
            int damage;
            // Dodge check: a random value below attacker agility * (attacker level + 1) / defender
            // level, compared with defender agility / (attacker level + 1). A value under the
            // second figure means the hit misses.
            if (randomInt(getHeroStat(9 + side * 10) * (stats[side * 10] + 1) / stats[other * 10]) < getHeroStat(9 + other * 10) / (stats[side * 10] + 1)) {
                damage = 0;
            } else {
                // A close match uses attack squared over three times defence: 25 attack against 20
                // defence gives 625 / 60 = 10, plus a random value up to twice the attacker's
                // level. A wider margin scales the difference by the ratio of the levels plus 2.
                if (getHeroStat(5 + side * 10) - getHeroStat(6 + other * 10) < 10) {
                    damage = getHeroStat(5 + side * 10) * getHeroStat(5 + side * 10) / (getHeroStat(6 + other * 10) * 3) + randomInt(stats[side * 10] * 2);
                } else {
                    damage = (stats[side * 10] + 2) * (getHeroStat(5 + side * 10) - getHeroStat(6 + other * 10)) / (stats[other * 10] + 2)
                            + randomInt(stats[side * 10] * 2);
                }
                // Skills 1, 2 and 3 multiply the hit by 4/3, 8/5 and 23/10.
                if (action == 1) {
                    damage = damage * 4 / 3;
                }
                if (action == 2) {
                    damage = damage * 8 / 5;
                }
                if (action == 3) {
                    damage = damage * 23 / 10;
                }
                // A plain attack doubles with a chance equal to the attacker's agility out of 999.
                if (action == 0 && randomInt(999) < getHeroStat(9 + side * 10)) {
                    damage *= 2;
                }
                // Every hit does at least 1, defence above 250 limits it to exactly 1, and enemy
                // ids above 26 take a third.
                if (damage < 1) {
                    damage = 1;
                }
                if (getHeroStat(6 + other * 10) > 250) {
                    damage = 1;
                }
                if (enemyId > 26) {
                    damage /= 3;
                }
            }
            lastDamage = (short) damage;
            this.waitFrames(500);
            stats[2 + 10 * other] -= lastDamage;
            if (stats[2 + 10 * other] < 0) {
                stats[2 + 10 * other] = 0;
            }
        } else if (action > 9 && action <= 13) {
            statusFlags[side] = 1;
            this.waitFrames(500);
            final short saraLife = stats[2];
            final short jiluLife = stats[12];
            // In battle, skill 10 heals one target by 1/5 of maximum life and skill 11 fully.
            // Skills 12 and 13 heal both heroes by 7/20 and 12/20.
            if (action <= 11) {
                stats[2 + 10 * other] += stats[1 + 10 * other] * (1 + (action - 10) * 4) / 5;
            } else {
                stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
            }
            if (stats[2] > stats[1]) {
                stats[2] = stats[1];
            }
            if (stats[12] > stats[11]) {
                stats[12] = stats[11];
            }
            final short saraGain = (short) (stats[2] - saraLife);
            final short jiluGain = (short) (stats[12] - jiluLife);
            if (saraGain > 0) {
                lastDamage = saraGain;
                damageSlot = 1;
                this.waitFrames(500);
            }
            if (jiluGain > 0) {
                lastDamage = jiluGain;
                damageSlot = 4;
                this.waitFrames(500);
            }
        } else {
            if (action > 13) {
                sideStance = 0;
            }
            if (action <= 13) {
                // Skills 4 to 9 show the spell flash sprite during the pause.
                switch (action) {
                    case 4:
                        spellFlash = 15;
                        break;
                    case 5:
                        spellFlash = 15;
                        break;
                    case 6:
                    case 7:
                        spellFlash = 15;
                        break;
                    case 8:
                        spellFlash = 15;
                        break;
                    case 9:
                        spellFlash = 15;
                        break;
                    default:
                        break;
                }
            }
            statusFlags[side] = 1;
            this.waitFrames(500);
            spellFlash = 0;
            int magic;
            // Same shape as the physical formula, using magic attack times the skill multiplier
            // against magic defence. With 30 magic attack, multiplier 2 and 20 magic defence: 30 *
            // 40 * 2 / (20 * 5) = 24, plus the random part.
            if (getHeroStat(7 + side * 10) * skillMultiplier[action] - getHeroStat(8 + other * 10) < 10) {
                magic = getHeroStat(7 + side * 10) * skillMultiplier[action] * getHeroStat(7 + side * 10) / (getHeroStat(8 + other * 10) * 3) + randomInt(stats[side * 10] * 2);
            } else {
                magic = getHeroStat(7 + side * 10) * (getHeroStat(7 + side * 10) * skillMultiplier[action] - getHeroStat(8 + other * 10)) * 2 / (getHeroStat(8 + other * 10) * 5)
                        + randomInt(stats[side * 10] * 2);
            }
            if (enemyId == 30) {
                magic /= 3;
            }
            lastDamage = (short) magic;
            damageSlot = (byte) (other * 3);
            this.waitFrames(500);
            stats[2 + 10 * other] -= lastDamage;
            if (stats[2 + 10 * other] < 0) {
                stats[2 + 10 * other] = 0;
            }
            // Skills above 22 also hit the other hero (1 - other) with a separately rolled amount.
            if (action > 22) {
                damageSlot = (byte) ((1 - other) * 3);
                int magic2;
                if (getHeroStat(7 + side * 10) * skillMultiplier[action] - getHeroStat(8 + (1 - other) * 10) < 10) {
                    magic2 = getHeroStat(7 + side * 10) * skillMultiplier[action] * getHeroStat(7 + side * 10) / (getHeroStat(8 + (1 - other) * 10) * 3)
                            + randomInt(stats[side * 10] * 2);
                } else {
                    magic2 = getHeroStat(7 + side * 10) * (getHeroStat(7 + side * 10) * skillMultiplier[action] - getHeroStat(8 + (1 - other) * 10)) * 2
                            / (getHeroStat(8 + (1 - other) * 10) * 5) + randomInt(stats[side * 10] * 2);
                }
                if (enemyId == 30) {
                    magic2 /= 3;
                }
                lastDamage = (short) magic2;
                this.waitFrames(500);
                stats[2 + 10 * (1 - other)] -= lastDamage;
                if (stats[2 + 10 * (1 - other)] < 0) {
                    stats[2 + 10 * (1 - other)] = 0;
                }
            }
        }
        // Clears all animation fields so the next paint shows the plain battle screen.
        statusFlags[side] = 0;
        sideStance = 0;
        damageSlot = -1;
        castSkill = 0;
        this.waitFrames(500);
    }

    /**
     * Records the battle outcome and shows the result. Fleeing returns to the map with both heroes
     * at least at 1 life, defeat starts the restart countdown, and victory adds experience,
     * level-ups, gold and possibly an item, listing each as a message line.
     */
    private void endBattle(final int result) {
        if (result == -1) {
            partySize = 2;
        }
        battleResult = (byte) result;
        battleState = 4;
        if (result == 2) {
            this.waitFrames(500);
            screen = 1;
            if (stats[2] == 0) {
                stats[2] = 1;
            }
            if (stats[12] == 0) {
                stats[12] = 1;
            }
            this.waitFrames(200);
        } else if (result == 1) {
            restartPending = true;
            this.repaint();
        } else {
            activeHero = 0;
            targetHero = 0;
            this.menuSide = 0;
            messageLines = new String[10];
            messageCount = 0;
            messageLines[0] = new StringBuffer().append("\u83b7\u5f97").append(expReward[enemyId]).append("\u70b9\u7ecf\u9a8c\u503c").toString();
            stats[30] += expReward[enemyId];
            // Experience is capped at 28000 so it stays within a short and within the two bytes
            // saveGame writes.
            if (stats[30] > 28000) {
                stats[30] = 28000;
            }
            if (maxPartyIndex == 1) {
                stats[31] += expReward[enemyId];
            }
            if (stats[31] > 28000) {
                stats[31] = 28000;
            }
            final byte levelUps = this.checkLevelUps();
            // Odd masks (1 or 3) mean hero 0 gained a level, and masks of 2 or more mean hero 1
            // did.
            if (levelUps % 2 == 1) {
                ++messageCount;
                messageLines[messageCount] = "\u838e\u62c9\u5347\u7ea7";
            }
            if (levelUps >= 2) {
                ++messageCount;
                messageLines[messageCount] = "\u5409\u9c81\u5347\u7ea7";
            }
            gold += goldReward[enemyId] / 320;
            if (gold > 9999) {
                gold = 9999;
            }
            ++messageCount;
            messageLines[messageCount] = new StringBuffer().append("\u83b7\u5f97").append(goldReward[enemyId] / 320).append("\u91d1\u5e01").toString();
            final int dropId = goldReward[enemyId] % itemCounts.length;
            // An item drops whenever the reward code mod 32 is nonzero: always for enemy ids above
            // 18, otherwise 4 times in 10.
            if (dropId > 0 && (enemyId > 18 || randomInt(10) < 4)) {
                ++itemCounts[dropId];
                if (itemCounts[dropId] > 99) {
                    itemCounts[dropId] = 99;
                }
                ++messageCount;
                messageLines[messageCount] = new StringBuffer().append("\u83b7\u5f97").append(itemNames[dropId]).toString();
            }
            // The last increment turns the index of the final line into a line count; a win with
            // exp, a level-up, gold and a drop ends with messageCount 4.
            ++messageCount;
        }
    }

    /**
     * Draws a scroll bar as a thin track with a thumb. The thumb is value3 / (value1 + value2 +
     * value3) of the height, and value1 / (value1 + value2) of the remaining space sits above it.
     * Height 90 with values 2, 3, 5 gives a 45 pixel thumb starting 18 pixels down.
     */
    private static void drawBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int value1, final int value2, final int value3) {
        final int filled = height * value3 / (value1 + value2 + value3);
        graphics.setColor(128);
        graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        final int gapTop = (height - filled) * value1 / (value1 + value2);
        graphics.setColor(6266528);
        graphics.fillRect(x, y + gapTop, width, filled);
    }

    /**
     * Draws a framed panel between two corners: an optional black shadow one pixel wider, the
     * outer and inner fills, two outlines and small square studs at the four corners.
     */
    public static void drawPanel(Graphics graphics, int x1, int y1, int x2, int y2, boolean withShadow) {
        if (withShadow) {
            graphics.setColor(0);
            graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }
        graphics.setColor(6266528);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
        graphics.setColor(4620980);
        graphics.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        graphics.setColor(128);
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
        graphics.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        graphics.fillRect(x1 - 1, y1 - 1, 6, 6);
        graphics.fillRect(x2 - 4, y1 - 1, 6, 6);
        graphics.fillRect(x1 - 1, y2 - 4, 6, 6);
        graphics.fillRect(x2 - 4, y2 - 4, 6, 6);
        graphics.setColor(6266528);
        graphics.fillRect(x1, y1, 4, 4);
        graphics.fillRect(x2 - 3, y1, 4, 4);
        graphics.fillRect(x1, y2 - 3, 4, 4);
        graphics.fillRect(x2 - 3, y2 - 3, 4, 4);
    }

    private static void fillBox(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(1644912);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Draws a centred list with its width set by the longest label times the wide-glyph width, a
     * highlight box behind the selected row, and the selected label one pixel up and left in a
     * different color.
     */
    public static void drawMenu(Graphics graphics, String[] items, int selected, int centerX, int centerY, boolean framed) {
        int rowHeight = fontHeight + 4;
        int maxLen = 0;
        for (byte b1 = 0; b1 < items.length; ++b1) {
            if (items[b1].length() > maxLen) {
                maxLen = items[b1].length();
            }
        }
        int boxWidth = maxLen * font.charWidth('\u52c7');
        if (framed) {
            drawPanel(graphics, centerX - (boxWidth >> 1) - 11, centerY - (rowHeight * items.length >> 1) - 10, centerX + (boxWidth >> 1) + 10, centerY + (rowHeight * items.length >> 1) + 10, false);
        }
        int highlightY = centerY - (rowHeight * items.length >> 1) - 10 + selected * rowHeight + 10;
        fillBox(graphics, centerX - (boxWidth >> 1) - 6, highlightY, centerX + (boxWidth >> 1) + 5, highlightY + rowHeight + 1);
        for (byte b1 = 0; b1 < items.length; ++b1) {
            int rowY = centerY - (rowHeight * items.length >> 1) - 10 + b1 * rowHeight + 13;
            if (b1 == selected) {
                graphics.setColor(9800176);
                graphics.drawString(items[b1], centerX - 1, rowY - 1, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString(items[b1], centerX, rowY, 17);
            }
        }
    }

    /**
     * Draws the skill list for the hero in menuCursor with that hero's morale. The row count is
     * the list height over the font height, less one when it divides exactly, and the list scrolls
     * so the cursor stays second from the top. Unaffordable skills take the warning color even
     * when selected.
     */
    private void paintSkillMenu(Graphics graphics) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        drawPanel(graphics, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer("\u6c14:").append(stats[menuCursor * 10 + 4]).append('/').append(stats[menuCursor * 10 + 3]).toString(), 82, 31, 20);
        graphics.setColor(9800176);
        graphics.drawString((menuCursor == 0) ? "\u838e\u62c9" : "\u5409\u9c81", 82, 16, 20);
        int length = unlockedSkills.length;
        int topIndex = listCursor - 1;
        int listHeight = panelHeight - 60;
        int rowCount = listHeight / fontHeight;
        if (listHeight % fontHeight == 0) {
            --rowCount;
        }
        int rowH = listHeight / rowCount;
        if (topIndex > length - rowCount) {
            topIndex = length - rowCount;
        }
        if (topIndex < 0) {
            topIndex = 0;
        }
        int highlightY = (listCursor - topIndex) * rowH + 53;
        fillBox(graphics, 10, highlightY, panelWidth - 14, highlightY + rowH + 1);
        for (byte row = 0; row < rowCount && topIndex + row < length; ++row) {
            if (skillCost[unlockedSkills[topIndex + row]] > stats[4 + menuCursor * 10]) {
                graphics.setColor(16275456);
            } else if (topIndex + row == listCursor) {
                graphics.setColor(9800176);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(skillNames[unlockedSkills[topIndex + row]], 14, row * rowH + 55, 20);
            graphics.drawString(Integer.toString(skillCost[unlockedSkills[topIndex + row]]), panelWidth - 20, row * rowH + 56, 24);
        }
        if (length > rowCount) {
            drawBar(graphics, panelWidth - 10, 54, 3, listHeight, listCursor, length - topIndex - rowCount, rowCount);
        }
    }

    /**
     * Draws the top status panel with menuSide's life and morale and the four command icons. The
     * highlighted command is drawn by drawCommandSelector with a blinking frame, and its name goes
     * in the corner.
     */
    private void paintPartyMenu(final Graphics graphics, final int hero, final int highlight) {
        final int top = 0;
        final int offset = 90;
        drawPanel(graphics, 0, top, 126, 56, true);
        final String sideName = (menuSide == 0) ? "\u838e\u62c9" : "\u5409\u9c81";
        graphics.setColor(0);
        graphics.setColor(9800176);
        graphics.drawString("\u547d:", 74, top + 2 + (128 - top - 2 - (font.getHeight() << 1) - 2 >> 1 - offset + 14), 20);
        graphics.drawString("\u6c14:", 74, top + 2 + (128 - top - 2 - (font.getHeight() << 1) - 2 >> 1 - offset + 14) + font.getHeight() + 2, 20);
        graphics.setColor(16275456);
        graphics.drawString(new StringBuffer().append(Integer.toString(stats[menuSide * 10 + 2])).append('/').append(Integer.toString(stats[menuSide * 10 + 1])).toString(), 92, top + 2 + (128 - top - 2 - (font.getHeight() << 1) - 2 >> 1) - offset + 40, 20);
        graphics.drawString(new StringBuffer().append(Integer.toString(stats[menuSide * 10 + 4])).append('/').append(Integer.toString(stats[menuSide * 10 + 3])).toString(), 92, top + 2 + (128 - top - 2 - (font.getHeight() << 1) - 2 >> 1) + font.getHeight() + 2 - offset + 40, 20);
        for (int i = 3; i >= 0; --i) {
            if (i != highlight) {
                manSheet.drawFrameAnchored(graphics, i + 27, menuPositions[i] >> 16, (menuPositions[i] & 0xFFFF) - 130, 3, false);
            }
        }
        if (highlight >= 0) {
            this.drawCommandSelector(graphics, highlight);
            graphics.drawString(menuLabels[highlight], 3, 3, 20);
        }
    }

    /**
     * Draws one command icon and, on every other call, a double outline around it, since blinkOn
     * flips on each call.
     */
    private void drawCommandSelector(final Graphics graphics, final int command) {
        final int spriteIndex = 27 + command;
        final int offsetY = 130;
        manSheet.drawFrameAnchored(graphics, spriteIndex, menuPositions[command] >> 16, (menuPositions[command] & 0xFFFF) - offsetY, 3, false);
        if (blinkOn) {
            graphics.setColor(6266528);
            graphics.drawRect((menuPositions[command] >> 16) - 17, (menuPositions[command] & 0xFFFF) - 9 - offsetY, 33, 14);
            graphics.drawRect((menuPositions[command] >> 16) - 16, (menuPositions[command] & 0xFFFF) - 8 - offsetY, 31, 12);
        }
        blinkOn = !blinkOn;
    }

    /**
     * Previews the map heal: current and resulting life for each hero with the same twentieths as
     * handleKey state 7. It highlights the chosen row for single-target skills 10 and 11 and both
     * rows for 12 and 13.
     */
    private void paintMagicMenu(Graphics graphics) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
        graphics.setColor(16777215);
        graphics.drawString("\u6cd5\u672f", 15, 60, 20);
        graphics.setColor(9800176);
        graphics.drawString(skillNames[selectedId], 60, 110, 20);
        int healPercent = 0;
        if (selectedId == 10) {
            healPercent = 4;
        }
        if (selectedId == 11) {
            healPercent = 16;
        }
        if (selectedId == 12) {
            healPercent = 7;
        }
        if (selectedId == 13) {
            healPercent = 12;
        }
        short saraLife = (short) (stats[2] + stats[1] * healPercent / 20);
        short jiluLife = (short) (stats[12] + stats[11] * healPercent / 20);
        if (saraLife > stats[1]) {
            saraLife = stats[1];
        }
        if (jiluLife > stats[11]) {
            jiluLife = stats[11];
        }
        int rowH = fontHeight + 4;
        if (selectedId <= 11) {
            int rowY = 57 + subCursor * rowH;
            fillBox(graphics, -2, rowY, panelWidth + 2, rowY + fontHeight + 5);
            graphics.setColor((subCursor == 0) ? 9800176 : 16777215);
            graphics.drawString(new StringBuffer().append("\u838e\u62c9 \u547d: ").append(stats[2]).append("->").append(saraLife).toString(), 2, 60, 20);
            graphics.setColor((subCursor == 1) ? 9800176 : 16777215);
            graphics.drawString(new StringBuffer().append("\u5409\u9c81 \u547d: ").append(stats[12]).append("->").append(jiluLife).toString(), 2, 60 + rowH, 20);
        } else {
            fillBox(graphics, -2, 57, panelWidth + 2, 72 + rowH);
            graphics.setColor(9800176);
            graphics.drawString(new StringBuffer().append("\u838e\u62c9 \u547d:").append(stats[2]).append("->").append(saraLife).toString(), 2, 60, 20);
            graphics.drawString(new StringBuffer().append("\u54ee\u5929\u72ac \u547d:").append(stats[12]).append("->").append(jiluLife).toString(), 2, 60 + rowH, 20);
        }
    }

    private void paintError(Graphics graphics) {
        drawPanel(graphics, 0, 0, 126, 126, true);
        graphics.setColor(16777215);
        graphics.drawString("\u51fa\u9519\u4e86", 64, 9, 17);
        for (int i = 0; i < errorLines.length; ++i) {
            graphics.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
        }
        graphics.setColor(9800176);
        graphics.drawString("\u8fd4\u56de", 125, 125, 40);
    }

    /**
     * Blacks out 2 * transitionPhase rows in each of 17 bands of 8 rows. Phase 2 draws rows 0 to 3
     * of each band, and 17 bands cover 136 rows.
     */
    private void paintTransitionLines(Graphics graphics) {
        graphics.setColor(0);
        for (byte row = 0; row < 17; ++row) {
            for (byte k = 0; k <= (transitionPhase << 1) - 1; ++k) {
                int y = (row << 3) + k;
                graphics.drawLine(0, y, 128, y);
            }
        }
    }

    private void paintChapterTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        // Chapters are shown counting from 1.
        graphics.drawString(new StringBuffer().append("\u7b2c").append(chapter + 1).append("\u7ae0\u8282").toString(), 64, 32, 17);
        graphics.drawString("\u8bf7\u7a0d\u7b49...", 64, 64, 17);
        graphics.setColor(4620980);
        graphics.fillRect(4, 134, 120, 7);
        graphics.setColor(6266528);
        graphics.fillRect(4, 134, loadProgress / 3, 7);
    }

    /**
     * Draws text in a panel centred on the screen, sized to the text width plus margins.
     */
    public static void drawMessage(Graphics graphics, String text) {
        drawPanel(graphics, 128 - font.stringWidth(text) - 12 >> 1, 128 - fontHeight - 10 >> 1, 128 + font.stringWidth(text) + 12 >> 1, 128 + fontHeight + 10 >> 1, false);
        graphics.setColor(16777215);
        graphics.drawString(text, 64, 128 - fontHeight >> 1, 17);
    }

    /**
     * Shows the three equipped item names of the given hero under the hero header; an empty slot
     * shows item 0's name.
     */
    private void paintEquipMenu(Graphics graphics, int hero) {
        paintHeroHeader(graphics, hero);
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        int labelX = 15;
        int labelY = 50;
        graphics.setColor(16777215);
        graphics.drawString("\u6b66\u5668\uff1a", labelX + 20, labelY + 9, 20);
        graphics.drawString("\u8eab\u4f53\uff1a", labelX + 20, labelY + 35, 20);
        graphics.drawString("\u9970\u54c1\uff1a", labelX + 20, labelY + 60, 20);
        graphics.setColor(9800176);
        int valueX = font.stringWidth("\u6b66\u5668\uff1a") + 3;
        graphics.drawString(itemNames[equipped[0 + hero * 3]], labelX + 9 + valueX, labelY + 9, 20);
        graphics.drawString(itemNames[equipped[1 + hero * 3]], labelX + 9 + valueX, labelY + 35, 20);
        graphics.drawString(itemNames[equipped[2 + hero * 3]], labelX + 9 + valueX, labelY + 60, 20);
        graphics.translate(0, 0);
    }

    /**
     * Draws the panel and hero list with the selected hero highlighted; hero 1's row appears only
     * with two heroes.
     */
    private void paintHeroHeader(Graphics graphics, int hero) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        drawPanel(graphics, 0, 0, panelWidth, panelHeight, true);
        graphics.setColor((hero == 0) ? 9800176 : 16777215);
        graphics.drawString("\u838e\u62c9", 50, 15, 20);
        graphics.drawString(new StringBuffer().append(stats[0]).append("\u7ea7").toString(), panelWidth - 12, 15, 24);
        if (partySize == 2) {
            graphics.setColor((hero == 1) ? 9800176 : 16777215);
            graphics.drawString("\u5409\u9c81", 50, 5 + fontHeight + 1, 20);
            graphics.drawString(new StringBuffer().append(stats[10]).append("\u7ea7").toString(), panelWidth - 12, 5 + fontHeight + 1, 24);
        }
        graphics.translate(0, 0);
    }

    /**
     * Life and morale come straight from stats; attack, defence, magic and agility include
     * equipment through getHeroStat.
     */
    private void paintHeroStats(Graphics graphics, int hero) {
        paintHeroHeader(graphics, hero);
        int col1X = 11;
        int col2X = 82;
        int rowBase = 42;
        int rowStep = 19;
        graphics.setColor(16777215);
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u751f\u547d: ").append(stats[hero * 10 + 2]).append('/').append(stats[hero * 10 + 1]).toString(), col1X, rowBase + rowStep, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u58eb\u6c14: ").append(stats[hero * 10 + 4]).append('/').append(stats[hero * 10 + 3]).toString(), col1X, rowBase + rowStep * 2, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u653b\u51fb: ").append(getHeroStat(hero * 10 + 5)).toString(), col1X, rowBase + rowStep * 3, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u9632\u5fa1: ").append(getHeroStat(hero * 10 + 6)).toString(), col1X, rowBase + rowStep * 4, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u9b54\u653b: ").append(getHeroStat(hero * 10 + 7)).toString(), col2X, rowBase + rowStep, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u9b54\u9632: ").append(getHeroStat(hero * 10 + 8)).toString(), col2X, rowBase + rowStep * 2, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("\u654f\u6377: ").append(getHeroStat(hero * 10 + 9)).toString(), col2X, rowBase + rowStep * 3, 20);
    }

    /**
     * Draws an item's name, count, price and wrapped description. With category -1 the tab is
     * worked out from the same id ranges as categoryStart. The header box shows a use label for
     * medicines (category 3) and an equip label otherwise.
     */
    private void paintItemInfo(Graphics graphics, boolean showHeader, byte itemId, int category) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        if (category == -1) {
            if (itemId < 9) {
                category = 0;
            } else if (itemId < 15) {
                category = 1;
            } else if (itemId < 20) {
                category = 2;
            } else {
                category = 3;
            }
        }
        drawPanel(graphics, 0, 0, panelWidth, panelHeight, false);
        int rowH = fontHeight + 1;
        int charW = font.charWidth('\u52c7');
        int tagX = 74;
        int tagY = 10;
        int tagW = charW * 3 + 10;
        if (showHeader) {
            graphics.setColor(6266528);
            graphics.drawRect(tagX, tagY, tagW, (fontHeight << 1) + 7);
            graphics.drawRect(tagX, tagY, tagW, fontHeight + 3);
            graphics.drawString((category == 3) ? "\u4f7f \u7528" : "\u88c5 \u5907", tagX + (tagW >> 1), 12, 17);
            int barY = tagY + fontHeight + 3;
            fillBox(graphics, tagX + 2, barY, tagX + tagW - 3, barY + fontHeight + 1);
            graphics.setColor(9800176);
            graphics.drawString("\u838e\u62c9", tagX + (tagW >> 1), tagY + fontHeight + 5, 17);
        }
        int nameY = 12;
        graphics.setColor(9800176);
        // Narrow fonts start the name further right.
        if (charW < 14) {
            graphics.drawString(itemNames[itemId], 30, nameY, 20);
        } else {
            graphics.drawString(itemNames[itemId], 15, nameY, 20);
        }
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append(showHeader ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:").append(String.valueOf(itemCounts[itemId])).toString(), 13, nameY + rowH + 10, 20);
        graphics.drawString(new StringBuffer().append(showHeader ? "\u4ef7\u683c:" : "\u8d2d\u4e70\u4ef7\u683c:").append(String.valueOf(itemPrices[itemId])).toString(), 13, nameY + (rowH << 1) + 10, 20);
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 13, font, '\n');
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 10, i * fontHeight + 71, 20);
        }
    }

    /**
     * Draws one of two fixed help pages picked by helpPage, with page-turn and back labels at the
     * bottom.
     */
    private void paintHelp(Graphics graphics) {
        int top = -1;
        int lineH = fontHeight;
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(6266528);
        graphics.fillRect(4, 4, 120, 120);
        graphics.setColor(16777215);
        graphics.drawString(menuTitles[helpPage], 64, top, 17);
        if (helpPage == 0) {
            graphics.drawString("\u838e\u62c9\u6b63\u5728\u6267\u884c\u7279\u79cd", 64, top + lineH, 17);
            graphics.drawString("\u90e8\u961f\u4efb\u52a1\u65f6\u88ab\u5438\u5165", 64, top + lineH * 2, 17);
            graphics.drawString("\u4e86\u4e00\u4e2a\u5de8\u5927\u7684\u65cb\u6da1", 64, top + lineH * 3, 17);
            graphics.drawString("\u795e\u79d8\u7684\u529b\u91cf\u628a\u5979\u5e26", 64, top + lineH * 4, 17);
            graphics.drawString("\u5230\u4e86\u4e00\u4e2a\u795e\u79d8\u7684\u4e16", 64, top + lineH * 5, 17);
            graphics.drawString("\u754c\uff0c\u5f53\u838e\u62c9\u9192\u6765\u65f6", 64, top + lineH * 6, 17);
            graphics.drawString("\u7b49\u7740\u5979\u7684\u662f.....", 64, top + lineH * 7, 17);
        } else if (helpPage == 1) {
            graphics.drawString("1,4\u952e\u4f5c\u7528\u76f8\u540c", 64, top + lineH, 17);
            graphics.drawString("2,3\u952e\u4f5c\u7528\u76f8\u540c", 64, top + lineH * 2, 17);
            graphics.drawString("6,9\u952e\u4f5c\u7528\u76f8\u540c", 64, top + lineH * 3, 17);
            graphics.drawString("7,8\u952e\u4f5c\u7528\u76f8\u540c", 64, top + lineH * 4, 17);
            graphics.drawString("\u786e\u8ba4\u952e\uff1a\u89e6\u53d1\u5267\u60c5", 64, top + lineH * 5, 17);
            graphics.drawString("\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u83dc\u5355", 64, top + lineH * 6, 17);
            graphics.drawString("\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u5267\u60c5", 64, top + lineH * 7, 17);
        }
        graphics.setColor(255, 0, 0);
        graphics.drawString("\u7ffb\u9875", 5, 128 - lineH - 2, 0);
        graphics.drawString("\u8fd4\u56de", 93, 128 - lineH - 2, 0);
    }

    /**
     * Draws the bag (category < 0) through Menu with the current listItems, or a shop page. The
     * shop rebuilds listItems on every paint: buying lists every id from the category start to one
     * before its end, selling lists owned ids. The shop key handler relies on the list this paint
     * built.
     */
    private void paintItemList(Graphics graphics, int category) {
        graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
        if (category < 0) {
            Menu.paint(graphics, false);
        } else {
            listItems = listIndexRange(categoryStart[category], categoryEnd[category] - 1, category < 4);
            drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
            graphics.setColor(6266528);
            graphics.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            graphics.setColor(16777215);
            graphics.drawString(shopCategoryNames[category], 3, 6, 20);
            String goldText = Integer.toString(gold);
            int goldWidth = font.stringWidth(goldText);
            manSheet.drawFrameAnchored(graphics, 19, panelWidth - goldWidth - 20, 6, 20, false);
            graphics.drawString(goldText, panelWidth - goldWidth - 5, 6, 20);
        }
        // Same scroll rule as the skill menu: the cursor stays second from the top and the window
        // never runs past the last entry.
        int topIndex = listCursor - 1;
        int listHeight = panelHeight - 38;
        int rowCount = listHeight / fontHeight;
        if (listHeight % fontHeight == 0) {
            --rowCount;
        }
        int rowH = listHeight / rowCount;
        if (listItems.length != 0) {
            if (topIndex + rowCount > listItems.length) {
                topIndex = listItems.length - rowCount;
            }
            if (topIndex < 0) {
                topIndex = 0;
            }
            for (int row = 0; row < rowCount; ++row) {
                int rowY = 32 + row * rowH;
                if (topIndex + row >= listItems.length) {
                    break;
                }
                if (topIndex + row == listCursor) {
                    fillBox(graphics, 7, 29 + row * rowH, panelWidth - 5, 29 + row * rowH + fontHeight + 5);
                }
                graphics.setColor((topIndex + row == listCursor) ? 9800176 : 16777215);
                if (topIndex + row == listCursor && category >= 0) {
                    graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }
                // Buying prices above the current gold get the warning color.
                if (category >= 0 && category < 4 && itemPrices[listItems[topIndex + row]] > gold) {
                    graphics.setColor(16275456);
                }
                if (category < 0) {
                    graphics.drawString(itemNames[listItems[topIndex + row]], 14, rowY, 20);
                    graphics.drawString(Integer.toString(itemCounts[listItems[topIndex + row]]), panelWidth - 22, rowY, 20);
                } else {
                    graphics.drawString(new StringBuffer().append(itemNames[listItems[topIndex + row]]).append(" (").append(itemCounts[listItems[topIndex + row]]).append(")").toString(), 14, rowY, 20);
                    // The selling category shows half the price, matching what the shop pays.
                    graphics.drawString(Integer.toString((category == 4) ? (itemPrices[listItems[topIndex + row]] >> 1) : itemPrices[listItems[topIndex + row]]), panelWidth - 22, rowY, 24);
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("\u7a7a", panelWidth >> 1, 50, 17);
        }
        if (listItems.length > rowCount) {
            drawBar(graphics, panelWidth - 7, 32, 3, listHeight, topIndex, listItems.length - topIndex - 5, 5);
        }
    }

    /**
     * Draws the title image and the current option, flashing arrow hints every fifth paint.
     */
    private void paintTitleMenu(Graphics graphics) {
        graphics.drawImage(titleImage, 0, 0, 0);
        String[] titles = {"\u65b0\u7684\u6e38\u620f", "\u65e7\u7684\u8db3\u8ff9", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
        ++animFrame;
        graphics.setColor(0, 255, 0);
        if (animFrame % 5 == 0) {
            graphics.drawString("<<", 30, 128 - fontHeight, 17);
            graphics.drawString(">>", 98, 128 - fontHeight, 17);
        }
        graphics.setColor(255, 100, 50);
        graphics.drawString(titles[titleCursor], 64, 128 - fontHeight, 17);
    }

    /**
     * Draws the fixed about page with a back label in the corner.
     */
    private void paintAbout(Graphics graphics) {
        int top = 20;
        graphics.setColor(4620980);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(6266528);
        graphics.fillRect(4, 4, 120, 120);
        graphics.setColor(16777215);
        graphics.drawString("\u5173\u4e8e", 64, top, 17);
        graphics.drawString("\u53d1\u884c:\u793a\u4f8b\u6e38\u620f", 64, top + fontHeight, 17);
        graphics.drawString("\u5de5\u4f5c\u5ba4", 64, top + fontHeight * 2, 17);
        graphics.drawString("\u5ba2\u670d\u8054\u7cfb\u65b9\u5f0f\uff1a", 64, top + fontHeight * 3, 17);
        graphics.drawString("000-00000000", 64, top + fontHeight * 4, 17);
        graphics.drawString("\u5ba2\u670d\u90ae\u7bb1", 64, top + fontHeight * 5, 17);
        graphics.drawString("support@games.example", 64, top + fontHeight * 6, 17);
        graphics.setColor(255, 0, 0);
        graphics.drawString("\u8fd4\u56de", 93, 128 - fontHeight - 4, 0);
    }

    /**
     * Starts the first enabled trigger (state >= 0) whose conditions hold, and runs its script
     * until a command waits. If the script finishes without waiting, scanning goes on so later
     * triggers can start in the same pass. Nothing is scanned while a script is already active.
     */
    private void selectTrigger() {
        if (activeTrigger >= 0) {
            return;
        }
        final byte levelIndex = currentLevelIndex;
        final byte triggerCount = levels[levelIndex].triggerCount;
        for (byte b1 = 0; b1 < triggerCount; ++b1) {
            if (levels[levelIndex].triggerStates[b1] >= 0 && this.checkTrigger(levelIndex, b1)) {
                activeTrigger = b1;
                scriptStep = 0;
                targetX = -1;
                targetY = -1;
                beatenEnemy = -1;
                if (!this.runScript(levelIndex, false)) {
                    return;
                }
            }
        }
    }

    /**
     * True when every condition of the trigger holds, and only while the player is standing still
     * on a finished step. A trigger with no conditions always passes, and unknown condition types
     * are ignored.
     */
    private boolean checkTrigger(final int levelIndex, final byte triggerIndex) {
        if (prevX == playerX && prevY == playerY) {
            final Level level = levels[levelIndex];
            for (byte b2 = 0; b2 < level.triggerConditions[triggerIndex].length; ++b2) {
                byte condition = level.triggerConditions[triggerIndex][b2];
                switch (level.conditionTypes[condition]) {
                    case 1:
                        if (!justEntered) {
                            return false;
                        }
                        break;
                    case 2:
                        // Type 2 is an inclusive rectangle, with arg1 and arg3 as the x range and
                        // arg2 and arg4 as the y range. Args 2, 3, 4, 5 match x 2 to 4 and y 3 to
                        // 5.
                        if (playerX <= level.condArg3[condition] && playerX >= level.condArg1[condition] && playerY <= level.condArg4[condition] && playerY >= level.condArg2[condition]) {
                            break;
                        }
                        return false;
                    case 3:
                        if (targetX != level.condArg1[condition]) {
                            return false;
                        }
                        if (targetY != level.condArg2[condition]) {
                            return false;
                        }
                        break;
                    case 4:
                        // Type 4 needs the flag to equal whether arg2 is positive.
                        if (flags[level.condArg1[condition]] != level.condArg2[condition] > 0) {
                            return false;
                        }
                        break;
                    case 5:
                        if (beatenEnemy != level.condArg1[condition]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the active trigger's commands from scriptStep, moving one step on first when advance is
     * set, until a command waits or the script ends. It returns false when the script waits for
     * input, opened a shop or left the chapter. It returns true when the script ends or warps. At
     * the end a trigger with state 0 is disabled, so it fires once; other states can fire again.
     */
    private boolean runScript(int levelIndex, boolean advance) {
        if (advance) {
            ++scriptStep;
        }
        while (scriptStep < levels[levelIndex].triggerCommands[activeTrigger].length) {
            byte op = levels[levelIndex].triggerCommands[activeTrigger][scriptStep];
            textScroll = 0;
            switch (levels[levelIndex].commandTypes[op]) {
                case 1: {
                    // Chapter end. Chapter 3 returns to the title. Any other chapter autosaves as
                    // slot chapter + 101, then fades out and in over the loading screen and loads
                    // the next chapter. From chapter 2 the slot is 103, which loadGame reduces to
                    // chapter 3 with 103 % 100.
                    if (chapter == 3) {
                        backBuffer = null;
                        secondBuffer = null;
                        System.gc();
                        this.showTitle();
                        return false;
                    }
                    moveCount = -5;
                    autoSaveFlag = 1;
                    this.waitFrames(300);
                    saveGame((byte) (chapter + 101));
                    autoSaveFlag = 0;
                    transitionPhase = 1;
                    while (transitionPhase <= 4) {
                        this.waitFrames(100);
                        ++transitionPhase;
                    }
                    transitionPhase = 0;
                    screen = 14;
                    Level.tiles = null;
                    transitionPhase = 4;
                    while (transitionPhase >= 0) {
                        this.waitFrames(100);
                        --transitionPhase;
                    }
                    try {
                        this.loadChapter((byte) (chapter + 1));
                    } catch (IOException ex) {
                        screen = 15;
                    }
                    this.repaint();
                    return false;
                }
                case 2:
                    // Command 2 sets a story flag to whether arg2 is nonzero.
                    flags[levels[levelIndex].cmdArg1[op]] = (levels[levelIndex].cmdArg2[op] != 0);
                    break;
                case 3: {
                    moveCount = -5;
                    // Warp. The target map, position and facing come from the command on the map
                    // being left. A negative x keeps the camera presets for maps 1 and 2. The
                    // trigger scan on the new map runs only when the map actually changed.
                    final byte previousLevel = currentLevelIndex;
                    currentLevelIndex = levels[previousLevel].cmdArg1[op];
                    playerX = levels[previousLevel].cmdArg2[op];
                    playerY = levels[previousLevel].cmdArg3[op];
                    prevX = playerX;
                    prevY = playerY;
                    facing = levels[previousLevel].cmdArg4[op];
                    justEntered = true;
                    this.loadLevelTiles(currentLevelIndex);
                    if (playerX >= 0) {
                        levels[currentLevelIndex].cameraX = playerX;
                        levels[currentLevelIndex].cameraY = playerY;
                    } else if (currentLevelIndex == 1) {
                        levels[1].cameraX = 3;
                        levels[1].cameraY = 4;
                    } else if (currentLevelIndex == 2) {
                        levels[2].cameraX = levels[2].cameraY = 5;
                    }
                    activeTrigger = -1;
                    if (previousLevel != currentLevelIndex) {
                        this.selectTrigger();
                    }
                    this.waitFrames(200);
                    justEntered = false;
                    return true;
                }
                case 4: {
                    final byte targetXValue = levels[levelIndex].cmdArg1[op];
                    final byte targetYValue = levels[levelIndex].cmdArg2[op];
                    this.waitFrames(200);
                    // Walks the player one tile per 400 ms, first along x and then along y.
                    // (target - x) / |target - x| is +1 or -1. The walk does not check walkable
                    // tiles.
                    while (playerX != targetXValue) {
                        facing = (byte) ((playerX > targetXValue) ? 1 : 5);
                        playerX += (targetXValue - playerX) / Math.abs(targetXValue - playerX);
                        levels[levelIndex].cameraX = playerX;
                        levels[levelIndex].cameraY = playerY;
                        this.waitFrames(200);
                        facing = (byte) ((facing == 1) ? 0 : 4);
                        prevX = playerX;
                        this.waitFrames(200);
                    }
                    while (playerY != targetYValue) {
                        facing = (byte) ((playerY > targetYValue) ? 3 : 7);
                        playerY += (targetYValue - playerY) / Math.abs(targetYValue - playerY);
                        levels[levelIndex].cameraX = playerX;
                        levels[levelIndex].cameraY = playerY;
                        this.waitFrames(200);
                        facing = (byte) ((facing == 3) ? 2 : 6);
                        prevY = playerY;
                        this.waitFrames(200);
                    }
                    break;
                }
                case 5: {
                    byte targetXValue = levels[levelIndex].cmdArg1[op];
                    byte targetYValue = levels[levelIndex].cmdArg2[op];
                    // The camera target can be a tile, an object (x of -1 with an object index in
                    // y), or the player (both -1). The camera then pans one tile per 200 ms.
                    if (targetXValue == -1) {
                        if (targetYValue != -1) {
                            targetXValue = levels[levelIndex].objectX[targetYValue];
                            targetYValue = levels[levelIndex].objectY[targetYValue];
                        } else {
                            targetXValue = playerX;
                            targetYValue = playerY;
                        }
                    }
                    while (levels[levelIndex].cameraX > targetXValue) {
                        levels[levelIndex].cameraX--;
                        this.waitFrames(200);
                    }
                    while (levels[levelIndex].cameraX < targetXValue) {
                        levels[levelIndex].cameraX++;
                        this.waitFrames(200);
                    }
                    while (levels[levelIndex].cameraY > targetYValue) {
                        levels[levelIndex].cameraY--;
                        this.waitFrames(200);
                    }
                    while (levels[levelIndex].cameraY < targetYValue) {
                        levels[levelIndex].cameraY++;
                        this.waitFrames(200);
                    }
                    break;
                }
                // Commands 6, 7 and 8 stop here; handleKey resumes the script on FIRE or the left
                // soft key.
                case 6:
                    textScroll = 0;
                    this.waitFrames(200);
                    return false;
                case 7:
                    textScroll = 0;
                    this.waitFrames(200);
                    return false;
                case 8:
                    textScroll = 0;
                    this.waitFrames(200);
                    return false;
                case 9:
                    // Commands 9, 10 and 11 change a map cell, an object's sprite frame or an
                    // object's state, and saveGame stores these changes.
                    levels[levelIndex].tileMap[levels[levelIndex].cmdArg1[op]][levels[levelIndex].cmdArg2[op]] = levels[levelIndex].cmdArg3[op];
                    this.waitFrames(200);
                    break;
                case 10:
                    levels[levelIndex].objectFrames[levels[levelIndex].cmdArg1[op]] = levels[levelIndex].cmdArg2[op];
                    refreshFlag = -1;
                    this.waitFrames(200);
                    break;
                case 11:
                    levels[levelIndex].objectStates[levels[levelIndex].cmdArg1[op]] = levels[levelIndex].cmdArg2[op];
                    refreshFlag = -1;
                    this.waitFrames(200);
                    break;
                case 12:
                    // Values of 40 and above give gold instead of an item, (arg - 40) * 10; 45
                    // gives 50 gold. This gold is not capped here.
                    if (levels[levelIndex].cmdArg1[op] >= 40) {
                        gold += (levels[levelIndex].cmdArg1[op] - 40) * 10;
                        break;
                    }
                    if (itemCounts[levels[levelIndex].cmdArg1[op]] < 99) {
                        ++itemCounts[levels[levelIndex].cmdArg1[op]];
                    }
                    break;
                case 13:
                    // Starts the battle without waiting for its result; the loop goes straight on
                    // to the next command.
                    this.startBattle(levels[levelIndex].cmdArg1[op], levels[levelIndex].cmdArg2[op]);
                    break;
                case 14:
                    // Opens shop category arg1 and pauses the script until the shop is closed.
                    screenState = 9;
                    menuCursor = levels[levelIndex].cmdArg1[op];
                    listCursor = 0;
                    return false;
                case 15:
                    return false;
                case 17:
                    // Argument 99 raises hero 1 level by level to hero 0's level and sets hero 1's
                    // experience to that level's threshold. Any other value adds arg2 to stats
                    // slot arg1.
                    if (levels[levelIndex].cmdArg1[op] == 99) {
                        while (stats[10] < stats[0]) {
                            this.levelUpHero((byte) 1);
                        }
                        stats[31] = expThresholds[stats[10]];
                        break;
                    }
                    stats[levels[levelIndex].cmdArg1[op]] += levels[levelIndex].cmdArg2[op];
                    break;
                case 18:
                    facing = levels[levelIndex].cmdArg1[op];
                    break;
                case 19:
                    questText = levels[levelIndex].text.substring(levels[levelIndex].textStart[levels[levelIndex].cmdArg1[op]], levels[levelIndex].textEnd[levels[levelIndex].cmdArg1[op]] + 1);
                    break;
                case 20:
                    learned[levels[levelIndex].cmdArg1[op]] = 1;
                    break;
                case 21:
                    partySize = levels[levelIndex].cmdArg1[op];
                    break;
                default:
                    break;
            }
            ++scriptStep;
        }
        // State 0 marks a one-shot trigger; -1 keeps selectTrigger from starting it again.
        if (levels[levelIndex].triggerStates[activeTrigger] == 0) {
            levels[levelIndex].triggerStates[activeTrigger] = -1;
        }
        activeTrigger = -1;
        return true;
    }

    /**
     * Writes a save, returning whether it succeeded. Existing records are read first as a backup,
     * then the store is deleted and written again. Record 1 holds 176 state bytes, record 2 the
     * quest text, and for slots below 100 record 3 holds every map's cells, object frames, object
     * states and trigger states. On failure the store is deleted again and the backup records
     * restored.
     */
    private boolean saveGame(final byte slot) {
        byte[][] old = new byte[0][];
        try {
            RecordStore store = RecordStore.openRecordStore("YangJianRMS", false);
            try {
                old = new byte[store.getNumRecords()][];
                for (int i = old.length; i > 0; --i) {
                    old[i - 1] = store.getRecord(i);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {}
        try {
            RecordStore.deleteRecordStore("YangJianRMS");
        } catch (RecordStoreException ex) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("YangJianRMS", true);
            // Values up to 9999 are split into hundreds and remainder so each byte stays within 0
            // to 99. Gold 1234 becomes 12 and 34, which loadGame joins back as 12 * 100 + 34.
            final byte[] bs = new byte[176];
            bs[0] = slot;
            bs[1] = currentLevelIndex;
            bs[2] = playerX;
            bs[3] = playerY;
            bs[4] = partySize;
            bs[5] = (byte) questText.getBytes().length;
            bs[6] = (byte) (gold / 100);
            bs[7] = (byte) (gold % 100);
            for (int i = 0; i < 20; ++i) {
                bs[8 + i * 2] = (byte) (stats[i] / 100);
                bs[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }
            // Experience is stored as a high byte and a low byte.
            bs[48] = (byte) (stats[30] >> 8);
            bs[49] = (byte) stats[30];
            bs[50] = (byte) (stats[31] >> 8);
            bs[51] = (byte) stats[31];
            // Item counts 1 to 31 go to bytes 52 to 82; count 0 is not saved.
            for (int i = 1; i < 32; ++i) {
                bs[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; ++i) {
                bs[83 + i] = equipped[i];
            }
            for (int i = 0; i < 14; ++i) {
                bs[89 + i] = learned[i];
            }
            for (int i = 0; i < 64; ++i) {
                bs[103 + i] = (byte) (flags[i] ? 1 : 0);
            }
            // Current life and morale of both heroes are written again at the end, and loadGame
            // restores them after the stats block.
            bs[167] = (byte) (stats[2] / 100);
            bs[168] = (byte) (stats[2] % 100);
            bs[169] = (byte) (stats[4] / 100);
            bs[170] = (byte) (stats[4] % 100);
            bs[171] = (byte) (stats[12] / 100);
            bs[172] = (byte) (stats[12] % 100);
            bs[173] = (byte) (stats[14] / 100);
            bs[174] = (byte) (stats[14] % 100);
            bs[175] = facing;
            store.addRecord(bs, 0, bs.length);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            final DataOutputStream stream2 = new DataOutputStream(stream);
            stream2.writeUTF(questText);
            final byte[] bs2 = stream.toByteArray();
            store.addRecord(bs2, 0, bs2.length);
            // Autosave slots (101 and above) keep no map changes, so a chapter-start load sees the
            // chapter as freshly loaded.
            if (slot < 100) {
                stream.reset();
                for (int i = 0; i < levelCount; ++i) {
                    for (byte row = 0; row < levels[i].rows; ++row) {
                        for (byte col = 0; col < levels[i].cols; ++col) {
                            stream2.writeByte(levels[i].tileMap[row][col]);
                        }
                    }
                    stream2.write(levels[i].objectFrames);
                    stream2.write(levels[i].objectStates);
                    stream2.write(levels[i].triggerStates);
                }
                final byte[] bs3 = stream.toByteArray();
                store.addRecord(bs3, 0, bs3.length);
            }
            // Returning inside the try still runs the finally block that closes the store.
            return true;
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {}
        }
        try {
            RecordStore.deleteRecordStore("YangJianRMS");
            if (old.length > 0 && old[0] != null) {
                final RecordStore restored = RecordStore.openRecordStore("YangJianRMS", true);
                try {
                    for (int i = 0; i < old.length; ++i) {
                        restored.addRecord(old[i], 0, old[i].length);
                    }
                } finally {
                    restored.closeRecordStore();
                }
            }
        } catch (RecordStoreException ex) {}
        return false;
    }

    /**
     * Loads a save. The chapter is loaded first from record[0] % 100, since loadChapter rebuilds
     * the maps and resets all map state; the saved values then overwrite it. A manual save (below
     * 100) also restores the map index, position, all flags and the map changes. A chapter-start
     * save keeps the chapter's start position and restores only flags 0 to 8.
     */
    private void loadGame() {
        if (hasSaveRecord("YangJianRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("YangJianRMS", false);
                byte[] record = store.getRecord(1);
                this.loadChapter((byte) (record[0] % 100));
                if (record[0] < 100) {
                    currentLevelIndex = record[1];
                    playerX = record[2];
                    playerY = record[3];
                    for (int i = 0; i < 64; ++i) {
                        flags[i] = (record[103 + i] == 1);
                    }
                } else {
                    for (int i = 0; i < 9; ++i) {
                        flags[i] = (record[103 + i] == 1);
                    }
                }
                partySize = record[4];
                gold = (short) (record[6] * 100 + record[7]);
                for (int i = 0; i < 20; ++i) {
                    stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                // The low byte is masked because Java bytes are signed. 200 is stored as -56, and
                // -56 & 0xFF gives 200 again; 300 is stored as 1 and 44, giving 256 | 44.
                stats[30] = (short) (record[48] << 8 | record[49] & 0xFF);
                stats[31] = (short) (record[50] << 8 | record[51] & 0xFF);
                stats[2] = (short) (record[167] * 100 + record[168]);
                stats[4] = (short) (record[169] * 100 + record[170]);
                stats[12] = (short) (record[171] * 100 + record[172]);
                stats[14] = (short) (record[173] * 100 + record[174]);
                facing = record[175];
                for (int i = 1; i < 32; ++i) {
                    itemCounts[i] = record[51 + i];
                }
                for (int i = 0; i < 6; ++i) {
                    equipped[i] = record[83 + i];
                }
                for (int i = 0; i < 14; ++i) {
                    learned[i] = record[89 + i];
                }
                byte[] extra = store.getRecord(2);
                questText = new DataInputStream(new ByteArrayInputStream(extra)).readUTF();
                if (record[0] < 100) {
                    extra = store.getRecord(3);
                    final ByteArrayInputStream byteStream = new ByteArrayInputStream(extra);
                    final DataInputStream stream2 = new DataInputStream(byteStream);
                    for (int i = 0; i < levelCount; ++i) {
                        for (byte row = 0; row < levels[i].rows; ++row) {
                            for (byte col = 0; col < levels[i].cols; ++col) {
                                levels[i].tileMap[row][col] = stream2.readByte();
                            }
                        }
                        stream2.read(levels[i].objectFrames);
                        stream2.read(levels[i].objectStates);
                        stream2.read(levels[i].triggerStates);
                    }
                }
                prevX = playerX;
                prevY = playerY;
                levels[currentLevelIndex].cameraX = playerX;
                levels[currentLevelIndex].cameraY = playerY;
                // The tile frames are reloaded for the map the save was made on, which can differ
                // from map 0 loaded by loadChapter.
                this.loadLevelTiles(currentLevelIndex);
            } catch (IOException ex) {
                screen = 15;
                this.repaint();
                if (keyReleased) {
                    lastKey = -1000;
                }
            } catch (RecordStoreException ex) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {}
            }
        }
    }

    /**
     * Opens an HTTP stream for a chapter file under a fixed base path and closes the connection
     * object before returning the stream. Any IOException or SecurityException is turned into a
     * plain IOException.
     */
    private static InputStream openRemoteStream(final String path) throws IOException {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection) Connector.open(new StringBuffer().append("http://games.example/rpg/").append(path).toString());
            stream = connection.openInputStream();
        } catch (IOException ex) {
        } catch (SecurityException ex) {}
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {}
            connection = null;
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }

    /**
     * Paints the current screen, then the fade overlay on top of whatever screen is showing.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (screen) {
            case 1:
                paintScene(g);
                break;
            case 2:
                // After a battle command move only the party panel is redrawn.
                if (needRedraw) {
                    this.paintBattle(g);
                } else {
                    this.paintPartyMenu(g, activeHero, battleMenuIndex);
                }
                if (restartPending) {
                    // Each paint moves the defeat countdown on and requests another paint, so the
                    // message stays for 30 paints before the title is shown.
                    if (this.restartTimer < 30) {
                        ++this.restartTimer;
                        drawMessage(g, "\u4ece\u65b0\u5f00\u59cb\u5427");
                    } else if (this.restartTimer == 30) {
                        restartPending = false;
                        this.restartTimer = 0;
                        backBuffer = null;
                        secondBuffer = null;
                        System.gc();
                        this.showTitle();
                    }
                    this.repaint();
                }
                break;
            case 11:
                paintTitleMenu(g);
                break;
            case 12:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                // The intro shows the logo for the first 10 ticks and the second image until tick
                // 29, then drops that image.
                if (introProgress < 10) {
                    g.drawImage(this.logoImage, 64, 64, 3);
                    break;
                }
                if (introProgress < 29) {
                    if (this.extraImage != null) {
                        g.drawImage(this.extraImage, 64, 64, 3);
                    }
                    break;
                }
                this.extraImage = null;
                System.gc();
                break;
            case 13:
                paintHelp(g);
                break;
            case 14:
                paintChapterTitle(g);
                break;
            case 15:
                paintError(g);
                break;
            case 17:
                paintAbout(g);
                break;
            case 18:
                screen = 11;
                break;
            default:
                break;
        }
        if (transitionPhase > 0) {
            paintTransitionLines(g);
        }
    }

    /**
     * Key callbacks only record the key; the worker thread acts on lastKey in handleInput.
     */
    public void keyRepeated(final int key) {
        lastKey = key;
        keyReleased = false;
    }

    public void keyPressed(final int key) {
        lastKey = key;
        keyReleased = false;
    }

    public void keyReleased(final int key) {
        keyReleased = true;
    }

    /**
     * Handles the latest key for the current screen and returns false when there was nothing to
     * do. Number keys 1, 3, 7 and 9 are mapped onto the directions. Soft key codes and the no-key
     * value are passed through as they are. Each handled pass ends with a 200 ms repaint pause,
     * which sets the repeat rate of a held key.
     */
    private boolean handleInput(final int rawKey) {
        // With no key the pass runs only while justEntered is set, so entry scripts on a new map
        // still start.
        if (rawKey == -1000 && !justEntered) {
            return false;
        }
        needRedraw = true;
        int action = 0;
        if (rawKey != -1000 && rawKey != -6 && rawKey != -7) {
            try {
                action = this.getGameAction(rawKey);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (rawKey == KEY_NUM3) {
                action = UP;
            } else if (rawKey == KEY_NUM1) {
                action = LEFT;
            } else if (rawKey == KEY_NUM9) {
                action = RIGHT;
            } else if (rawKey == KEY_NUM7) {
                action = DOWN;
            }
        } else {
            action = rawKey;
        }
        // Anything except walking on the map counts as released, so it acts once; walking keeps
        // repeating while the key is held.
        if (screen != 1 || screenState != 0 || (action != LEFT && action != RIGHT && action != UP && action != DOWN)) {
            keyReleased = true;
        }
        switch (screen) {
            case 1:
                this.handleKey(action);
                break;
            case 2:
                this.handleBattleKey(action);
                break;
            case 11: {
                switch (action) {
                    case -6:
                    case FIRE: {
                        switch (titleCursor) {
                            case 0:
                                this.titleImage = null;
                                System.gc();
                                // Buffers freed when returning to the title are created again
                                // before play starts.
                                if (backBuffer == null) {
                                    backBuffer = Image.createImage(128, 128);
                                }
                                if (secondBuffer == null) {
                                    secondBuffer = Image.createImage(128, 128);
                                }
                                newGame();
                                break;
                            case 1:
                                this.titleImage = null;
                                System.gc();
                                if (backBuffer == null) {
                                    backBuffer = Image.createImage(128, 128);
                                }
                                if (secondBuffer == null) {
                                    secondBuffer = Image.createImage(128, 128);
                                }
                                this.loadGame();
                                break;
                            case 2:
                                screen = 13;
                                this.helpPage = 0;
                                break;
                            case 3:
                                screen = 17;
                                break;
                            case 4:
                                this.exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case LEFT:
                        --titleCursor;
                        // The continue option is skipped when no save store exists.
                        if (titleCursor == 1 && !hasSaveRecord("YangJianRMS")) {
                            --titleCursor;
                        }
                        if (titleCursor == -1) {
                            titleCursor = 4;
                        }
                        break;
                    case RIGHT:
                        ++titleCursor;
                        if (titleCursor == 1 && !hasSaveRecord("YangJianRMS")) {
                            ++titleCursor;
                        }
                        if (titleCursor == 5) {
                            titleCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12:
                this.showTitle();
                break;
            case 13: {
                switch (action) {
                    case -7:
                        screen = 11;
                        break;
                    case -6:
                        // The left soft key flips between the two help pages.
                        this.helpPage = 1 - this.helpPage;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 15:
                if (action == -7) {
                    this.showTitle();
                }
                break;
            case 16: {
                switch (action) {
                    case -7:
                        screen = 11;
                        break;
                    case -6:
                    case FIRE:
                        // The sound store is deleted and written again with a single byte, the
                        // same layout the constructor reads.
                        soundOn = !soundOn;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException ex) {}
                        try {
                            final RecordStore store = RecordStore.openRecordStore("sound", true);
                            final byte[] bs2 = new byte[1];
                            bs2[0] = (byte) (soundOn ? 1 : 0);
                            store.addRecord(bs2, 0, bs2.length);
                            store.closeRecordStore();
                        } catch (RecordStoreException ex) {}
                        break;
                    default:
                        break;
                }
                break;
            }
            case 17:
                if (action == -7) {
                    screen = 11;
                }
                break;
            default:
                break;
        }
        this.waitFrames(200);
        // The key is consumed only after a release was seen; a held walking key stays in lastKey
        // and walks again next pass.
        if (keyReleased) {
            lastKey = -1000;
        }
        return true;
    }

    /**
     * Shows the title, loading its image again if it was freed, with the cursor on the first
     * option.
     */
    private void showTitle() {
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
        }
        screen = 11;
        titleCursor = 0;
    }

    /**
     * Resets the party and loads chapter 0, showing the error screen if the chapter cannot be
     * read.
     */
    private void newGame() {
        resetState();
        try {
            loadChapter((byte) 0);
        } catch (IOException ex) {
            screen = 15;
            repaint();
        }
    }

    /**
     * On its first call this plays a 40-tick intro and then runs the main input loop until exit is
     * requested. On later calls, from loadChapter, it only repaints the loading screen every 100
     * ms while screen is 14.
     */
    public void run() {
        try {
            if (this.threadStarted) {
                while (screen == 14) {
                    this.repaint();
                    this.blinkOn = !this.blinkOn;
                    Thread.sleep(100L);
                }
            } else {
                this.threadStarted = true;
                loadManSprite();
                while (introProgress < 40) {
                    ++introProgress;
                    if (introProgress > 10) {
                        if (this.logoImage != null) {
                            this.logoImage = null;
                            System.gc();
                        }
                        if (introProgress == 11 && this.extraImage == null) {
                            this.extraImage = loadImage("/sp.png");
                        }
                    }
                    this.repaint();
                    Thread.sleep(100L);
                    // At tick 20 it posts a fake 5 key, which the main loop later handles on the
                    // intro screen to move to the title.
                    if (introProgress == 20) {
                        lastKey = KEY_NUM5;
                    }
                }
                while (!this.exitRequested) {
                    // These screens poll every 100 ms even with no key, which keeps their
                    // animations and battle paints running.
                    if (screen == 11 || screen == 17 || screen == 2 || screen == 13) {
                        this.waitFrames(100);
                        this.handleInput(lastKey);
                    } else {
                        if (!this.handleInput(lastKey)) {
                            if (screen == 2 && battleState == 0) {
                                this.waitFrames(300);
                                this.needRedraw = false;
                                continue;
                            }
                            Thread.sleep(100L);
                        }
                    }
                }
                RPGMIDlet.instance.destroyApp(true);
            }
        } catch (InterruptedException ex) {}
    }

    /**
     * Repaints synchronously, then sleeps for the rest of `millis`, so each call lasts at least
     * that long. A 30 ms paint with millis 200 sleeps 170 ms.
     */
    private void waitFrames(int millis) {
        long startTime = System.currentTimeMillis();
        this.repaint();
        this.serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < millis) {
            try {
                Thread.sleep(millis - elapsed);
            } catch (InterruptedException ex) {}
        }
    }

    /**
     * The unsigned shift makes the value nonnegative, so the result lies in 0 to bound - 1; bound
     * must be positive.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * True when a record store with this exact name exists; listRecordStores gives null when there
     * are none.
     */
    private static boolean hasSaveRecord(final String name) {
        final String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte b1 = 0; b1 < names.length; ++b1) {
                if (names[b1].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the image cannot be read; callers check before drawing.
     */
    public Image loadImage(final String location) {
        try {
            return Image.createImage(location);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Splits text into lines that fit maxWidth, breaking before the first character that would
     * make the line too wide. A `newline` character forces a break and is dropped, and one at a
     * line start gives an empty line. Every line takes at least one character, so the loop always
     * moves on even when one glyph is wider than maxWidth.
     */
    private static String[] wrapText(final String text, final int maxWidth, final Font font, final char newline) {
        final Vector vector = new Vector();
        int start = 0;
        final int length = text.length();
        while (start < length) {
            if (text.charAt(start) == newline) {
                vector.addElement("");
                ++start;
                continue;
            }
            boolean broke = false;
            for (int len = 1; start + len < length; ++len) {
                if (text.charAt(start + len) == newline) {
                    vector.addElement(text.substring(start, start + len));
                    start += len + 1;
                    broke = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), start, len + 1) > maxWidth) {
                    vector.addElement(text.substring(start, start + len));
                    start += len;
                    broke = true;
                    break;
                }
            }
            if (!broke) {
                vector.addElement(text.substring(start));
                break;
            }
        }
        final int size = vector.size();
        final String[] lines = new String[size];
        for (int i = 0; i < size; ++i) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    /**
     * Marks the key as released so a key held while the canvas was hidden does not keep acting
     * afterwards.
     */
    public void hideNotify() {
        keyReleased = true;
    }

    /**
     * Forces a full battle redraw and a repaint when the canvas becomes visible again.
     */
    public void showNotify() {
        needRedraw = true;
        repaint();
    }
}
