import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one .hex resource: entries one after another, each a big-endian 16-bit length and
 * then that many bytes of a PNG image. A missing resource gives a sprite with no frames.
 */
public final class HexSprite {

    /**
     * Flag bits: other bits, such as 64, are ignored, and 32 | 1024 mirrors both ways.
     */
    private static final int MIRROR_X = 32;
    private static final int MIRROR_Y = 1024;
    private static final int SHADE = 4096;
    /** Each colour channel is scaled by brightness/256 while a SHADE sprite loads. */
    public static int brightness;
    /** Added to each colour channel after brightness, capped at 255. */
    public static int colorShift;
    private final Image[] frames;

    public HexSprite(int flags, String path) {
        Vector list = new Vector();
        InputStream stream = HexSprite.class.getResourceAsStream(path);
        if (stream != null) {
            DataInputStream in = new DataInputStream(stream);
            try {
                // Any failure, whether end of data, a short entry or an image that won't decode,
                // ends the loop. The frames decoded so far are kept.
                while (true) {
                    // An entry holds at most 65535 bytes.
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    // Flags apply at load time, so brightness and colorShift must be set before
                    // loading. Later changes leave loaded sprites as they were.
                    list.addElement(transform(Image.createImage(data, 0, data.length), flags));
                }
            }
            // The end of the resource ends the frames.
            catch (Exception ex) {}
            try { in.close(); } catch (Exception ex) {}
        }
        frames = new Image[list.size()];
        list.copyInto(frames);
    }

    /**
     * Level background number index, 1 to GameCanvas.backgroundCount.
     */
    public HexSprite(int flags, int index) {
        // Index 1 gives "/k41.hex".
        this(flags, "/k" + (40 + index) + ".hex");
    }

    public static final HexSprite load(String path) { return new HexSprite(0, path); }

    public static final HexSprite loadScaled(String path, int flags) { return new HexSprite(flags, path); }

    public static final HexSprite loadBackground(int index, int flags) { return new HexSprite(flags, index); }

    private static Image transform(Image image, int flags) {
        // With no transform bit set, the decoded image is used as is, without copying pixels.
        if ((flags & (MIRROR_X | MIRROR_Y | SHADE)) == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] source = new int[w * h];
        int[] pixels = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Mirroring reads from the opposite side: with w 88, x 0 reads column 87.
                int p = source[((flags & MIRROR_Y) != 0 ? h - 1 - y : y) * w + ((flags & MIRROR_X) != 0 ? w - 1 - x : x)];
                if ((flags & SHADE) != 0) {
                    // Alpha is kept. shade masks each channel to 8 bits, so the sign of p >> 16
                    // does not matter.
                    p = p & 0xff000000 | shade(p >> 16) << 16 | shade(p >> 8) << 8 | shade(p);
                }
                pixels[y * w + x] = p;
            }
        }
        // true keeps each pixel's alpha, so transparent areas stay transparent.
        return Image.createRGBImage(pixels, w, h, true);
    }

    private static int shade(int channel) {
        // Brightness 128 and shift 48 turn 0xff into 127 + 48 = 0xaf; only the top is capped.
        return Math.min((channel & 0xff) * brightness / 256 + colorShift, 255);
    }

    public final int getFrameCount() { return frames.length; }

    /** The frame's image, null where there is none. */
    public final Image getFrame(int i) { return i < frames.length ? frames[i] : null; }

    /** Draws the frame with its top left at x, y; a missing frame draws nothing. */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        Image image = getFrame(frame);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Frame 0 sets the size; other frames may differ.
     */
    public final int getWidth() { return frames.length > 0 ? frames[0].getWidth() : 0; }

    public final int getHeight() { return frames.length > 0 ? frames[0].getHeight() : 0; }
}
