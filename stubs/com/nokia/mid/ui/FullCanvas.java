// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: just enough for
// GameCanvas to run in MicroEmulator. A Canvas in full-screen mode, so that the soft keys reach
// keyPressed as -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
