/*
 * Drives the running game through the Game helper to check that saves made from the system menu,
 * or by the autosave at chapter 1's exit, come back through 旧的足迹 on the title. start launches the
 * game once for the class and gives the emulator an in-memory record store manager whose free
 * space depends on the static room, so a test can make a save run out of space. Each test changes
 * state after saving, continues, and asserts that the saved values come back. room is shared by
 * all tests, so the test that lowers it restores it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

// Jobs 10, 11 and 12's autosave: the system menu, saving, and 旧的足迹 on the title.
public class SaveTest {

    // The bytes that the phone's record stores may hold.
    private static int room = Integer.MAX_VALUE;

    @BeforeClass
    public static void start() {
        Game.start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            // Free space is room minus the store's current size. With room at Integer.MAX_VALUE
            // there is always space; with room set to the store's size the result is 0, so any
            // write that needs more bytes finds no room.
            public int getSizeAvailable(RecordStoreImpl store) {
                try {
                    return room - store.getSize();
                } catch (RecordStoreException e) {
                    // RecordStoreException is checked and the override cannot throw it, so it is
                    // wrapped to fail the test.
                    throw new AssertionError(e);
                }
            }
        });
    }

    // The system menu's 保存进度, with its two messages: 存盘完毕 (menuCursor -2) or 存盘失败 (-3).
    private static void save(int end, String message) {
        // SOFT_LEFT opens the system menu and DOWN moves to its save entry.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        // FIRE is sent straight to the canvas, and waitFor then polls menuCursor: it is -1 while
        // the first message shows, then end once saving finishes.
        GameCanvas.instance.keyPressed(Game.FIRE);
        GameCanvas.instance.keyReleased(Game.FIRE);
        Game.waitFor("menuCursor", -1);
        assertTrue(Game.painted().contains("\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019\n"));
        Game.waitFor("menuCursor", end);
        assertTrue(Game.painted().contains(message + "\n"));
        // screenState 0 means the menu has closed and play goes on.
        Game.waitFor("screenState", 0);
    }

    private static void save() {
        save(-2, "\u5b58\u76d8\u5b8c\u6bd5");
    }

    // From below chapter 1's exit: its line, the autosave, and chapter 2's opening line.
    private static void throughTheExit() {
        Game.readLine();
        // Chapter indices start at 0, so 1 here is chapter 2; the autosave has happened by the
        // time screen 1 and trigger 0 appear.
        Game.waitFor("chapter", 1);
        Game.waitFor("screen", 1);
        Game.waitFor("activeTrigger", 0);
        Game.readLine();
        Game.set("moveCount", new Byte((byte) -100));
    }

    // From the title, 旧的足迹.
    private static void continueGame() {
        Game.toTitle();
        // With a save present, RIGHT from cursor 0 lands on 1. With no save, StartTest shows RIGHT
        // skipping to 2.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("titleCursor"));
        assertTrue(Game.painted().contains("\u65e7\u7684\u8db3\u8ff9"));
        Game.press(Game.FIRE);
        Game.waitFor("screen", 1);
    }

    @Test
    public void continueRestoresWhatWasSavedWithTheOpenedChest() {
        Game.newGameOnMap();
        Game.press(Game.RIGHT, 3);
        Game.press(Game.UP, 3);
        Game.press(Game.FIRE, 2);
        Game.readLine();
        short[] stats = Game.stats();
        stats[5] = 77;
        stats[2] = 33;
        ((byte[]) Game.get("equipped"))[0] = 2;
        save();
        // The player moves and stats[5] and gold are changed after the save, so the assertions
        // below only pass if continuing reloads the record.
        Game.press(Game.DOWN, 2);
        stats[5] = 1;
        Game.set("gold", new Short((short) 0));
        continueGame();
        assertEquals(0, Game.num("chapter"));
        assertEquals(0, Game.num("currentLevelIndex"));
        assertEquals(7, Game.num("playerX"));
        assertEquals(3, Game.num("playerY"));
        assertEquals(2, Game.num("facing"));
        assertEquals(77, Game.stats()[5]);
        assertEquals(33, Game.stats()[2]);
        assertEquals(150, Game.num("gold"));
        assertEquals(1, Game.count(20));
        assertEquals(2, ((byte[]) Game.get("equipped"))[0]);
        assertTrue(((boolean[]) Game.get("flags"))[10]);
        assertEquals(6, Game.level().objectFrames[1]);
        // Pressing FIRE again at the chest starts no trigger and gives no second item 20, so the
        // opened chest stays opened after loading.
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("activeTrigger"));
        assertEquals(1, Game.count(20));
    }

    @Test
    public void continueAfterTheAutosaveStartsTheNextChapter() {
        // No manual save is made here: the only record is the autosave, which must hold stats[30]
        // = 345 and chapter 2's start at (3, 1).
        Game.newGameBelowTheExit();
        Game.stats()[30] = 345;
        throughTheExit();
        Game.press(Game.DOWN, 2);
        Game.stats()[30] = 0;
        continueGame();
        assertEquals(1, Game.num("chapter"));
        assertEquals(3, Game.num("playerX"));
        assertEquals(1, Game.num("playerY"));
        assertEquals(345, Game.stats()[30]);
        // activeTrigger 0 shows that chapter 2's opening trigger runs again after continuing.
        assertEquals(0, Game.num("activeTrigger"));
    }

    @Test
    public void theSystemMenuGoesOnOrBackToTheTitle() {
        Game.newGameOnMap();
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, Game.num("screenState"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("screenState"));
        Game.press(Game.SOFT_LEFT);
        // UP from cursor 0 wraps to 2, the last entry; FIRE there leads to screen 11, the title
        // that StartTest also checks.
        Game.press(Game.UP);
        assertEquals(2, Game.num("menuCursor"));
        Game.press(Game.FIRE);
        assertEquals(11, Game.num("screen"));
    }

    // Bytes 48..51 of the record hold both heroes' experience, up to its cap of 28000; item 1's count follows.
    @Test
    public void continueKeepsBothHeroesExperience() {
        Game.newGameOnMap();
        assertEquals(62, Game.stats()[31]);
        // 28000 is the cap that the comment above names; stats[31] starts at 62 and must survive
        // alongside it.
        Game.stats()[30] = 28000;
        Game.give(1, 3);
        save();
        Game.stats()[30] = 0;
        Game.stats()[31] = 0;
        continueGame();
        assertEquals(28000, Game.stats()[30]);
        assertEquals(62, Game.stats()[31]);
        assertEquals(3, Game.count(1));
    }

    // With room for the autosave alone, saving with the level data fails, says so, and keeps the autosave.
    @Test
    public void aSaveThatFindsNoRoomKeepsTheSaveBefore() throws RecordStoreException {
        Game.newGameBelowTheExit();
        throughTheExit();
        Game.press(Game.DOWN);
        // false means the store must already exist; the autosave from throughTheExit created it.
        // Its size after that autosave becomes room, leaving 0 bytes free.
        RecordStore store = RecordStore.openRecordStore("YangJianRMS", false);
        room = store.getSize();
        store.closeRecordStore();
        try {
            save(-3, "\u5b58\u76d8\u5931\u8d25");
        } finally {
            // Reset even when the save assertions throw, so the other tests still get unlimited
            // room.
            room = Integer.MAX_VALUE;
        }
        continueGame();
        assertEquals(1, Game.num("chapter"));
        assertEquals(3, Game.num("playerX"));
        assertEquals(1, Game.num("playerY"));
    }
}
