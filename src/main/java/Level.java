/*
 * Holds one map area read from a chapter stream and answers what the game asks of it each step:
 * where the player may stand, and what the screen shows. load must run first, because it fills
 * every array in one pass over the stream. isWalkable and drawMap then read the tile map and the
 * object arrays. When a dialogue is open, drawMap also reads the shared command and text tables.
 * drawMap reads GameCanvas state (active trigger, script step, text scroll) to decide whether to
 * paint a dialogue panel over the map.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// One area of a chapter: its map of 16-pixel tiles, objects, random encounters, story triggers and lines.
public final class Level {

    /**
     * Shared by all levels, and drawMap takes both tile frames and object frames from it, so it
     * must be set before the first draw.
     */
    public static SpriteSheet tiles;

    public byte rows;

    public byte cols;

    // A tile's low three bits are its frame of the tile sheet (7: none, the background shows); bit 8 blocks.
    public byte[][] tileMap;

    public byte cameraX;

    public byte cameraY;

    public byte tileImageId;

    public byte objectCount;

    /**
     * objectX, objectY, objectFrames and objectStates are parallel arrays of length objectCount,
     * and an object with state 0 is neither drawn nor blocks movement.
     */
    public byte[] objectX;

    public byte[] objectY;

    public byte[] objectFrames;

    public byte[] objectStates;

    public byte encounterCount;

    public byte[] encounterEnemies;

    public byte[] encounterSprites;

    public byte triggerCount;

    /**
     * One byte list per trigger, each read with its own length byte in front of it.
     */
    public byte[][] triggerConditions;

    /**
     * Each byte is an index into commandTypes and cmdArg1 to cmdArg4, as drawMap reads it.
     */
    public byte[][] triggerCommands;

    public byte[] triggerStates;

    public byte[] conditionTypes;

    public byte[] condArg1;

    public byte[] condArg2;

    public byte[] condArg3;

    public byte[] condArg4;

    public byte[] commandTypes;

    public byte[] cmdArg1;

    public byte[] cmdArg2;

    public byte[] cmdArg3;

    public byte[] cmdArg4;

    /**
     * All of the level's lines in one string; textStart and textEnd give each line's first and
     * last char index, with the end inclusive.
     */
    public String text;

    public short[] textStart;

    public short[] textEnd;

    // Reads one level of a chapter file: the reads below, in their order, are the file's layout.
    public void load(InputStream in, byte index) throws IOException {
        // Every count below is a signed byte, so a section holds at most 127 entries; a count byte
        // of 128 or more reads negative and the array creation throws.
        DataInputStream stream = new DataInputStream(in);
        rows = stream.readByte();
        cols = stream.readByte();
        tileMap = new byte[rows][];
        for (int row = 0; row < rows; ++row) {
            tileMap[row] = readBytes(stream, cols);
        }
        tileImageId = stream.readByte();
        objectCount = stream.readByte();
        objectX = readBytes(stream, objectCount);
        objectY = readBytes(stream, objectCount);
        objectFrames = readBytes(stream, objectCount);
        objectStates = readBytes(stream, objectCount);
        encounterCount = stream.readByte();
        encounterEnemies = readBytes(stream, encounterCount);
        encounterSprites = readBytes(stream, encounterCount);
        triggerCount = stream.readByte();
        triggerConditions = new byte[triggerCount][];
        triggerCommands = new byte[triggerCount][];
        for (int i = 0; i < triggerCount; ++i) {
            triggerConditions[i] = readBytes(stream, stream.readByte());
            triggerCommands[i] = readBytes(stream, stream.readByte());
        }
        triggerStates = readBytes(stream, triggerCount);
        // The condition and command tables carry their own counts, apart from triggerCount,
        // because trigger lists refer into them by index.
        int count = stream.readByte();
        conditionTypes = readBytes(stream, count);
        condArg1 = readBytes(stream, count);
        condArg2 = readBytes(stream, count);
        condArg3 = readBytes(stream, count);
        condArg4 = readBytes(stream, count);
        count = stream.readByte();
        commandTypes = readBytes(stream, count);
        cmdArg1 = readBytes(stream, count);
        cmdArg2 = readBytes(stream, count);
        cmdArg3 = readBytes(stream, count);
        cmdArg4 = readBytes(stream, count);
        // readUTF reads a two-byte length and then modified UTF-8, so the level's whole text is
        // limited to 65535 bytes.
        text = stream.readUTF();
        count = stream.readByte();
        textStart = new short[count];
        textEnd = new short[count];
        for (int i = 0; i < count; ++i) {
            textStart[i] = stream.readShort();
            textEnd[i] = stream.readShort();
        }
    }

    /**
     * readFully throws EOFException when the stream ends early, so a truncated file makes load
     * fail instead of leaving zero-filled arrays.
     */
    private static byte[] readBytes(DataInputStream stream, int count) throws IOException {
        byte[] bytes = new byte[count];
        stream.readFully(bytes);
        return bytes;
    }

    public boolean isWalkable(int x, int y) {
        // Off-map cells and tiles with the blocking bit are refused before any object is checked;
        // with cols 9, for example, x 9 is refused.
        if (x < 0 || y < 0 || x >= cols || y >= rows || (tileMap[y][x] & 8) != 0) {
            return false;
        }
        // A present object (state not 0) blocks its cell even on a free tile.
        for (int i = 0; i < objectCount; ++i) {
            if (objectStates[i] != 0 && objectX[i] == x && objectY[i] == y) {
                return false;
            }
        }
        return true;
    }

    public void drawMap(Graphics graphics, byte facing, byte x, byte y) {
        // Places the camera tile at pixel 56: with cameraX 4, left is -8, so column 0 starts at x
        // -8 and column 4 at 56.
        int left = 56 - cameraX * 16;
        int top = 56 - cameraY * 16;
        // Nine rows and nine columns around the camera, from cameraX-4 to cameraX+4, span x -8 to
        // 136, half a tile past each side; cells off the map count as frame 7.
        for (int row = cameraY - 4; row <= cameraY + 4; ++row) {
            for (int col = cameraX - 4; col <= cameraX + 4; ++col) {
                int frame = (row >= 0 && col >= 0 && row < rows && col < cols) ? tileMap[row][col] & 7 : 7;
                if (frame == 7) {
                    graphics.drawImage(GameCanvas.instance.tileImage, left + col * 16, top + row * 16, 20);
                } else {
                    tiles.drawFrame(graphics, frame, left + col * 16, top + row * 16);
                }
            }
        }
        // Objects are painted after all tiles, and the player after the objects, so the player
        // stays on top.
        for (int i = 0; i < objectCount; ++i) {
            if (objectStates[i] != 0) {
                tiles.drawFrame(graphics, objectFrames[i], left + objectX[i] * 16, top + objectY[i] * 16);
            }
        }
        GameCanvas.manSheet.drawFrame(graphics, facing, left + x * 16, top + y * 16);
        byte trigger = GameCanvas.instance.activeTrigger;
        byte step = GameCanvas.scriptStep;
        // The panel is drawn only while the active trigger's current step is a command of type 6;
        // any other state, including activeTrigger -1, leaves just the map.
        if (trigger < 0 || trigger >= triggerCount || step < 0 || step >= triggerCommands[trigger].length
                || commandTypes[triggerCommands[trigger][step]] != 6) {
            return;
        }
        byte command = triggerCommands[trigger][step];
        // cmdArg2 chooses the line; the +1 turns the inclusive end into substring's exclusive end.
        String line = text.substring(textStart[cmdArg2[command]], textEnd[cmdArg2[command]] + 1);
        // cmdArg1 1 and 2 prefix one of two speaker names, and any other value shows the line
        // alone.
        if (cmdArg1[command] == 1) {
            line = new StringBuffer().append("\u838e\u62c9: ").append(line).toString();
        } else if (cmdArg1[command] == 2) {
            line = new StringBuffer().append("\u5409\u9c81: ").append(line).toString();
        }
        GameCanvas.drawPanel(graphics, 0, 124 - GameCanvas.fontHeight * 2 - 8, 127, 127, true);
        // 16777215 is 0xFFFFFF, white text on the panel.
        graphics.setColor(16777215);
        for (int i = 0; i < 2; ++i) {
            // Each page shows two rows of fontUnit chars, so textScroll counts pages. With
            // fontUnit 8 and textScroll 1, the rows start at chars 16 and 24. A row starting past
            // the end is skipped, and the last row may be short.
            int start = (GameCanvas.textScroll * 2 + i) * GameCanvas.fontUnit;
            if (start < line.length()) {
                graphics.drawString(line.substring(start, Math.min(line.length(), start + GameCanvas.fontUnit)), 6,
                        124 - GameCanvas.fontHeight * (2 - i) - 2, 20);
            }
        }
    }
}
