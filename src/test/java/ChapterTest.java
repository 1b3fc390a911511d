/*
 * Plays the chapter data end to end through Game. Each test starts a fresh game, walks with the
 * direction keys, and checks position, level index, camera and script fields. Lines are sliced and
 * split into rows exactly as Level.drawMap does, so the assertions hold for any font. Tests that
 * need a quiet walk first set moveCount to -100, which in these tests never leads to a fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 4, 5, 6 and 12: a new game, walking, the story scripts of the chapter data, the next chapter.
public class ChapterTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static String line(int index) {
        Level level = Game.level();
        // The +1 is there because textEnd is inclusive.
        return level.text.substring(level.textStart[index], level.textEnd[index] + 1);
    }

    // A row of a dialogue line as Level.drawMap paints it: fontUnit characters, or what is left of the line.
    private static String row(String line, int row) {
        int start = row * GameCanvas.fontUnit;
        return line.substring(start, Math.min(line.length(), start + GameCanvas.fontUnit));
    }

    private static void assertAt(int x, int y) {
        assertEquals(x, Game.num("playerX"));
        assertEquals(y, Game.num("playerY"));
    }

    @Test
    public void newGameShowsChapterOneAndPagesItsOpeningDialogue() {
        Game.newGame();
        assertEquals(0, Game.num("chapter"));
        assertEquals(0, Game.num("currentLevelIndex"));
        String speech = "\u838e\u62c9: " + line(0);
        // The first line with its speaker prefix fills more than two rows, so the first FIRE pages
        // (textScroll 1, rows 2 and 3 shown) instead of moving the script on.
        assertTrue(speech.length() > GameCanvas.fontUnit * 2);
        assertTrue(Game.painted().contains(row(speech, 0) + "\n"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("textScroll"));
        assertTrue(Game.painted().contains(row(speech, 2) + "\n"));
        Game.readLine();
        assertEquals(1, Game.num("scriptStep"));
        // The second line carries no prefix, so its first row starts with line(1) itself.
        assertTrue(Game.painted().contains(row(line(1), 0) + "\n"));
        Game.readLine();
        assertEquals(-1, Game.num("activeTrigger"));
        assertEquals(line(2), Game.get("questText"));
        assertEquals(4, Game.level().cameraX);
        assertEquals(5, Game.level().cameraY);
    }

    @Test
    public void theHeroineWalksTurnsAndIsStoppedAndTheViewFollows() {
        Game.newGameOnMap();
        assertAt(4, 5);
        Game.press(Game.UP);
        assertAt(4, 4);
        // The facing codes asserted here are 2 for up, 0 for left and 6 for down, and the camera
        // follows each step (cameraY 4 at y 4, cameraX 1 at x 1).
        assertEquals(2, Game.num("facing"));
        assertEquals(4, Game.level().cameraY);
        Game.press(Game.LEFT, 3);
        assertAt(1, 4);
        assertEquals(0, Game.num("facing"));
        assertEquals(1, Game.level().cameraX);
        Game.press(Game.LEFT);
        // The cell left of (1, 4) is not walkable, so the position stays; the same holds above (2,
        // 3).
        assertAt(1, 4);
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        assertAt(2, 3);
        Game.press(Game.UP);
        assertAt(2, 3);
        assertEquals(2, Game.num("facing"));
        Game.press(Game.DOWN);
        assertAt(2, 4);
        assertEquals(6, Game.num("facing"));
    }

    @Test
    public void walkingWhereTheLevelHasEncountersStartsABattle() {
        Game.newGameOnMap();
        Game.press(Game.DOWN, 2);
        assertEquals(1, Game.num("currentLevelIndex"));
        Game.set("moveCount", new Byte((byte) 10));
        Game.press(Game.UP);
        assertEquals(2, Game.num("screen"));
        int enemy = Game.num("enemyId");
        // With the real random source, either enemy 1 or enemy 2 is accepted.
        assertTrue(enemy == 1 || enemy == 2);
    }

    @Test
    public void fireFacingTheChestGivesItsItemAndGoldOnce() {
        Game.newGameOnMap();
        Game.press(Game.RIGHT, 3);
        Game.press(Game.UP, 3);
        assertAt(7, 3);
        Game.press(Game.FIRE);
        // The first FIRE turns the chest object's frame to 6, and the second gives item 20 and the
        // gold. After the line, FIRE at the same spot starts no trigger, so the reward comes only
        // once.
        assertEquals(6, Game.level().objectFrames[1]);
        Game.press(Game.FIRE);
        assertEquals(1, Game.count(20));
        assertEquals(150, Game.num("gold"));
        assertTrue(Game.painted().contains(line(4).substring(0, 4)));
        Game.readLine();
        assertEquals(-1, Game.num("activeTrigger"));
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("activeTrigger"));
        assertEquals(1, Game.count(20));
        assertEquals(150, Game.num("gold"));
    }

    @Test
    public void standingInTheDoorAreaGoesToTheNextLevel() {
        Game.newGameOnMap();
        // The door takes two steps down from the start; the second lands on level 1 at (4, 8),
        // facing up, with the camera on row 8.
        Game.press(Game.DOWN);
        assertEquals(0, Game.num("currentLevelIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("currentLevelIndex"));
        assertAt(4, 8);
        assertEquals(2, Game.num("facing"));
        assertEquals(8, Game.level().cameraY);
    }

    @Test
    public void winningTheScriptedFightRunsItsTrigger() {
        Game.newGameOnMap();
        Game.press(Game.DOWN, 2);
        Game.set("moveCount", new Byte((byte) -100));
        Game.press(Game.UP, 3);
        assertAt(4, 6);
        Game.press(Game.FIRE);
        assertTrue(Game.painted().contains(line(0).substring(0, 4)));
        Game.readLine();
        assertEquals(2, Game.num("screen"));
        assertEquals(2, Game.num("enemyId"));
        short[] stats = Game.stats();
        // stats[22] 1 lets one attack end the fight.
        stats[22] = 1;
        stats[29] = 0;
        short attack = stats[5];
        Game.press(Game.FIRE);
        assertEquals(4, Game.num("battleState"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screen"));
        // The win's trigger adds the second hero, shows a line with the second speaker prefix, and
        // teaches learned[10]. It adds 2 to stats[5], changes tile [4][4], hides object 0, sets
        // flags[11], and moves her to (4, 3) facing down. Its last step waits for one more FIRE.
        assertEquals(2, Game.num("partySize"));
        assertTrue(stats[10] >= stats[0]);
        assertTrue(Game.painted().contains("\u5409\u9c81: "));
        Game.readLine();
        assertEquals(1, ((byte[]) Game.get("learned"))[10]);
        Game.readLine();
        assertEquals(attack + 2, stats[5]);
        assertEquals(1, Game.level().tileMap[4][4]);
        assertEquals(0, Game.level().objectStates[0]);
        assertTrue(((boolean[]) Game.get("flags"))[11]);
        assertAt(4, 3);
        assertEquals(6, Game.num("facing"));
        assertTrue(Game.num("activeTrigger") >= 0);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("activeTrigger"));
    }

    @Test
    public void chapterEndsLoadTheNextChapterAndTheFourthReturnsToTheTitle() {
        // Four chapter ends in all: the one set up here, then three in the loop. Each later
        // chapter opens on its dialogue (activeTrigger 0), and four DOWN steps reach (3, 5), whose
        // line ends it. After the fourth end the title returns.
        Game.newGameBelowTheExit();
        Game.readLine();
        for (int chapter = 1; chapter <= 3; ++chapter) {
            Game.waitFor("screen", 1);
            assertEquals(chapter, Game.num("chapter"));
            Game.waitFor("activeTrigger", 0);
            Game.readLine();
            Game.set("moveCount", new Byte((byte) -100));
            Game.press(Game.DOWN, 4);
            assertAt(3, 5);
            Game.readLine();
        }
        Game.waitFor("screen", 11);
    }

    @Test
    public void aChapterThatCannotBeReadShowsTheErrorScreen() throws IOException {
        // getResource(...).getPath() works only while resources are plain files. The resource is
        // cut to 40 bytes so reading it fails, and finally writes the whole file back so that
        // later tests can load it.
        File file = new File(Game.class.getResource("/m0.png").getPath());
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(data);
        in.close();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data, 0, 40);
            out.close();
            Game.toTitle();
            Game.press(Game.FIRE);
            Game.waitFor("screen", 15);
            assertTrue(Game.painted().contains("\u51fa\u9519\u4e86"));
        } finally {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        }
        // SOFT_RIGHT leaves error screen 15 for the title, 11.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.num("screen"));
    }
}
