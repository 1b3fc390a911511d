/*
 * Turns a packed resource into drawable frames. A kind-1 sheet is decoded in the constructor and
 * afterwards only draws. A kind-0 sheet keeps its bytes, registers itself as mapBuilder, and is
 * decoded frame by frame through loadFrame and unloadFrame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames read from one resource: a frame count, then for each frame its length and the bytes of a PNG.
// Kind 1 decodes every frame at once; kind 0 (the map tiles) keeps the bytes and decodes a frame on loadFrame.
public final class SpriteSheet {

    public static SpriteSheet mapBuilder;

    private byte[][] frameData;

    private Image[] frames;

    public SpriteSheet(int kind, InputStream in, int width, int height) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        // Unsigned reads allow up to 255 frames of up to 65535 bytes each.
        int count = stream.readUnsignedByte();
        frameData = new byte[count][];
        frames = new Image[count];
        for (int i = 0; i < count; ++i) {
            frameData[i] = new byte[stream.readUnsignedShort()];
            stream.readFully(frameData[i]);
            if (kind == 1) {
                loadFrame((byte) i);
            }
        }
        if (kind == 0) {
            mapBuilder = this;
        } else {
            // Only kind 0 keeps the bytes, so only it can build a frame after construction.
            frameData = null;
        }
    }

    public int frameCount() {
        // Counts every frame, decoded or not.
        return frames.length;
    }

    public void loadFrame(byte frame) {
        if (frames[frame] == null) {
            frames[frame] = buildImage(frame);
        }
    }

    public void unloadFrame(byte frame) {
        frames[frame] = null;
    }

    public Image buildImage(int id) {
        return Image.createImage(frameData[id], 0, frameData[id].length);
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y) {
        drawFrameAnchored(graphics, frame, x, y, 20, false);
    }

    public void drawFrameAnchored(Graphics graphics, int frame, int x, int y, int anchor, boolean flipped) {
        // A frame that is not loaded draws nothing.
        if (frames[frame] != null) {
            graphics.drawImage(frames[frame], x, y, anchor);
        }
    }
}
