/*
 * Entry point for the platform: the first startApp shows a new GameCanvas, and later calls leave
 * it in place.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {

    public static RPGMIDlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
