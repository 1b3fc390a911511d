/*
 * Keeps one tab strip as static state. init stores the layout and resets the choice to the first
 * tab, handleKey moves the choice, and paint draws from the same fields, so init must run before
 * either. Other code reads selected to know which tab is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The tab strip of the item bag: LEFT and RIGHT move the tab; the selected tab shows its name, the others their icon.
public final class Menu {

    public static int selected;

    private static int left;

    private static String[] names;

    private static int[] icons;

    private static int tabWidth;

    public static void init(int x, String[] tabNames, int[] iconFrames, int width) {
        left = x;
        names = tabNames;
        icons = iconFrames;
        tabWidth = width;
        selected = 0;
    }

    /**
     * Returns true only when the tab moved; at either end, and for any other action, it returns
     * false.
     */
    public static boolean handleKey(int action) {
        if (action == Canvas.LEFT && selected > 0) {
            --selected;
            return true;
        }
        if (action == Canvas.RIGHT && selected < names.length - 1) {
            ++selected;
            return true;
        }
        return false;
    }

    public static void paint(Graphics graphics, boolean shadow) {
        GameCanvas.drawPanel(graphics, 0, 0, GameCanvas.panelWidth - 1, GameCanvas.panelHeight - 1, shadow);
        // Centers the strip: with panelWidth 128 and four tabs 28 wide, the first tab starts at
        // left + 8.
        int x = left + (GameCanvas.panelWidth - names.length * tabWidth) / 2;
        for (int i = 0; i < names.length; ++i) {
            if (i == selected) {
                graphics.setColor(1644912);
                graphics.fillRect(x + i * tabWidth, 10, tabWidth, 18);
                graphics.setColor(9800176);
                // Anchor 17 is TOP|HCENTER, the name centered in its tab.
                graphics.drawString(names[i], x + i * tabWidth + tabWidth / 2, 12, 17);
            } else {
                // Anchor 3 is HCENTER|VCENTER, centering the icon at y 19, the middle of the band
                // from 10 to 28 that the selected tab fills.
                GameCanvas.manSheet.drawFrameAnchored(graphics, icons[i], x + i * tabWidth + tabWidth / 2, 19, 3, false);
            }
        }
    }
}
