/*
 * Checks the title screen after start: the default menu without a save, the help pages and the
 * about screen. Each test first returns to the title through Game.toTitle and then reads game
 * fields by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 1 and 2: the start to the title, its menu, help and about.
public class StartTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void startShowsTheTitleWithItsMenu() {
        assertNotNull(Game.get("titleImage"));
        assertEquals(40, Game.num("introProgress"));
        Game.toTitle();
        assertTrue(Game.painted().contains("\u65b0\u7684\u6e38\u620f"));
    }

    @Test
    public void leftAndRightCycleTheMenuSkippingContinueWithoutSave() {
        Game.toTitle();
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("titleCursor"));
        assertTrue(Game.painted().contains("\u6e38\u620f\u5e2e\u52a9"));
        Game.press(Game.RIGHT, 2);
        assertEquals(4, Game.num("titleCursor"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.num("titleCursor"));
        Game.press(Game.LEFT);
        assertEquals(4, Game.num("titleCursor"));
        Game.press(Game.LEFT, 2);
        assertEquals(2, Game.num("titleCursor"));
        Game.press(Game.LEFT);
        assertEquals(0, Game.num("titleCursor"));
    }

    @Test
    public void helpTurnsItsPageAndGoesBack() {
        Game.toTitle();
        Game.press(Game.RIGHT);
        // Cursor 2 opens help at screen 13; SOFT_LEFT turns the page, and a second SOFT_LEFT
        // brings helpPage back to 0.
        Game.press(Game.FIRE);
        assertEquals(13, Game.num("screen"));
        assertTrue(Game.painted().contains("\u6e38\u620f\u7b80\u4ecb"));
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.painted().contains("\u6309\u952e\u8bf4\u660e"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, Game.num("helpPage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.num("screen"));
    }

    @Test
    public void aboutGoesBack() {
        Game.toTitle();
        // Two LEFT presses go 0 → 4 → 3. The about screen then opens with SOFT_LEFT rather than
        // FIRE, and SOFT_RIGHT returns to screen 11.
        Game.press(Game.LEFT, 2);
        Game.press(Game.SOFT_LEFT);
        assertEquals(17, Game.num("screen"));
        assertTrue(Game.painted().contains("\u5173\u4e8e"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.num("screen"));
    }
}
