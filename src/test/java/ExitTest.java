/*
 * Starts the MIDlet and picks the title's exit entry with LEFT and FIRE. It then polls for up to
 * ten seconds until MicroEmulator drops the MIDlet's context, which follows notifyDestroyed.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 3: 退出游戏 ends the MIDlet.
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        Game.start();
        assertNotNull(MIDletBridge.getMIDletContext(RPGMIDlet.instance));
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getMIDletContext(RPGMIDlet.instance) != null && System.currentTimeMillis() < end) {
            Game.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(RPGMIDlet.instance));
    }
}
