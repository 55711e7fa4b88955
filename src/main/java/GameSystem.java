import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The play area, texts, saves and random numbers that the screens share.
 */
public final class GameSystem {

    /**
     * Stays 1 unless the static block below finds a save.
     */
    public static int currentLevel = 1;
    public static int highScore;
    public static boolean pauseRequested;
    /**
     * Loaded when the class initialises; a missing resource gives width and height 0.
     */
    public static final HexSprite logo = HexSprite.load("/k02.hex");
    private static final Random generator = new Random();

    // A new install has no record yet and starts at level 1 with no high score.
    static {
        try {
            // false: a missing store throws instead of being created, and the catch keeps the
            // defaults.
            RecordStore store = RecordStore.openRecordStore("save", false);
            // The only record holds two big-endian ints, level then high score, 8 bytes in all.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            currentLevel = in.readInt();
            highScore = in.readInt();
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * A fixed 176 by 208 play area whatever the device; centring and the tests rely on these
     * numbers.
     */
    public static final int getScreenWidth() { return 176; }

    public static final int getScreenHeight() { return 208; }

    public static final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            out.writeInt(highScore);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds the record, which gets ID 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns 0 to n-1; n must be positive or Random throws.
     */
    public static final int random(int n) { return generator.nextInt(n); }

    /**
     * Entry index of a .hex resource as text; a missing resource or entry throws.
     */
    public static final String readResource(int index, String path) throws IOException {
        InputStream stream = GameSystem.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            // Each entry starts with the same unsigned 16-bit length that readUTF expects.
            // Skipping index of them lands on the wanted one, and running past the end throws
            // EOFException.
            for (int i = 0; i < index; i++) {
                in.skipBytes(in.readUnsignedShort());
            }
            return in.readUTF();
        }
        finally {
            in.close();
        }
    }

    public static final String getText(int i) {
        try {
            return readResource(i, "/k01.hex");
        }
        catch (IOException ex) {
            // A missing text comes back empty, so the screen draws nothing for it.
            return "";
        }
    }

    /**
     * Draws the text and returns its width; with g null it only measures, and x 10000 centres it
     * across the play area.
     */
    public static final int drawText(Graphics g, String text, int x, int y) {
        Font font = Font.getDefaultFont();
        int width = font.stringWidth(text);
        if (g != null) {
            if (x == 10000) {
                // Minus binds tighter than the shift: width 60 gives (176 - 60) >> 1 = 58.
                x = getScreenWidth() - width >> 1;
            }
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
        return width;
    }

    /**
     * Frees the images that screens keep in static fields; the puzzle builds them again.
     */
    public static final void releaseResources() {
        PuzzleGame.boardImage = null;
        PuzzleGame.boardGraphics = null;
        PuzzleGame.footerImage = null;
        PuzzleGame.footerGraphics = null;
        // Only a hint to the VM; the images go once nothing else holds them.
        System.gc();
    }
}
