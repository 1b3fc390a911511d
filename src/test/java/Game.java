/*
 * Every helper runs on the test thread against GameCanvas.instance, and each key goes through
 * press, which waits for the game to be idle before and after. Fields and private methods are
 * reached by reflection by name, so a renamed one fails here as an AssertionError. The setup
 * helpers build on one another: newGame on toTitle, newGameOnMap on newGame, and
 * newGameBelowTheExit on newGameOnMap.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Test helper: starts the real RPGMIDlet in MicroEmulator Headless, sends keys to its GameCanvas as a
// player would, and reads the canvas's fields and the strings it paints.
public final class Game {

    /**
     * Raw key codes, passed unchanged to GameCanvas.keyPressed and keyReleased.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public static void start() {
        // The system class loader makes the MIDlet share its classes with the tests, so
        // GameCanvas.instance here is the running canvas. The record store is kept in memory.
        // Returns once the title screen (11) shows.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RPGMIDlet"});
        waitFor("screen", 11);
    }

    // Presses and releases a key once the game is idle, and returns when the game has handled it.
    public static void press(int key) {
        waitIdle();
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        waitIdle();
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    // Idle: no key waiting and the game's thread not inside handleInput, whose end drops a key pressed meanwhile.
    private static void waitIdle() {
        long end = System.currentTimeMillis() + 20000;
        // lastKey -1000 means no key is waiting; once that holds and no handleInput runs, it waits
        // 60 ms more.
        while (num("lastKey") != -1000 || handlingInput()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not take the key");
            }
            sleep(20);
        }
        sleep(60);
    }

    private static boolean handlingInput() {
        // Searches every thread's stack, not only the game's, for a method named handleInput.
        Iterator stacks = Thread.getAllStackTraces().values().iterator();
        while (stacks.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
            for (int i = 0; i < stack.length; ++i) {
                if (stack[i].getMethodName().equals("handleInput")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitFor(String field, int value) {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms; after 20 s the failure reports the field's last value.
        while (num(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + num(field) + ", not " + value);
            }
            sleep(20);
        }
    }

    // From the title or the map: a new game, at chapter 1's opening dialogue.
    public static void newGame() {
        toTitle();
        press(FIRE);
        waitFor("screen", 1);
        waitFor("activeTrigger", 0);
    }

    // A new game with the opening dialogue paged through and no random encounter for a while.
    public static void newGameOnMap() {
        newGame();
        while (num("activeTrigger") >= 0) {
            press(FIRE);
        }
        set("moveCount", new Byte((byte) -100));
    }

    // Pages the line that the script shows with FIRE until the script goes past it: how many pages a
    // line has depends on the platform font (GameCanvas.fontUnit).
    public static void readLine() {
        int trigger = num("activeTrigger");
        int step = num("scriptStep");
        // Gives up after 20 pages, so a script stuck on a line fails instead of looping.
        for (int pages = 0; num("activeTrigger") == trigger && num("scriptStep") == step; ++pages) {
            if (pages == 20) {
                throw new AssertionError("FIRE does not take the script past its line");
            }
            press(FIRE);
        }
    }

    // 吉鲁 in the party, with his heal 圆光附体 learned.
    public static void jiluJoins() {
        set("partySize", new Byte((byte) 2));
        ((byte[]) get("learned"))[10] = 1;
    }

    // A new game on chapter 1's level 1, one step below the exit row, facing it.
    public static void newGameBelowTheExit() {
        newGameOnMap();
        // DOWN twice reaches level 1. playerY and prevY are both set to row 2, so the next UP
        // starts from there toward the exit row.
        press(DOWN, 2);
        set("playerY", new Byte((byte) 2));
        set("prevY", new Byte((byte) 2));
        press(UP);
    }

    public static void toTitle() {
        // Waits first so that the reflective call to the private showTitle does not run while a
        // key is being handled.
        waitIdle();
        call("showTitle");
        waitFor("screen", 11);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String name) {
        // Number covers byte, short and int fields alike.
        return ((Number) get(name)).intValue();
    }

    public static Object get(String name) {
        try {
            return field(name).get(GameCanvas.instance);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            // Field.set unboxes and only widens, so a byte field needs a Byte, which is what the
            // callers pass.
            field(name).set(GameCanvas.instance, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static short[] stats() {
        return (short[]) get("stats");
    }

    public static void give(int item, int count) {
        ((byte[]) get("itemCounts"))[item] = (byte) count;
    }

    public static byte count(int item) {
        return ((byte[]) get("itemCounts"))[item];
    }

    public static Level level() {
        // The current Level object itself, so tests can read and change its arrays in place.
        return ((Level[]) get("levels"))[num("currentLevelIndex")];
    }

    public static Object call(String name) {
        try {
            // Takes only no-argument methods; any failure, including one thrown inside the method,
            // becomes an AssertionError.
            Method method = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
            method.setAccessible(true);
            return method.invoke(GameCanvas.instance, new Object[0]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    // The strings that one paint of the canvas draws, one a line.
    public static String painted() {
        final StringBuffer text = new StringBuffer();
        // Calls paint directly on this thread with a Graphics that only records drawString text;
        // the overridden rectangle, line and image calls draw nothing.
        GameCanvas.instance.paint(new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                text.append(str).append('\n');
            }

            public void setFont(Font font) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        });
        return text.toString();
    }
}
