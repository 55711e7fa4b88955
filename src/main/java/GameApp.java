import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts GameCanvas on the title screen and answers the canvas's calls to the phone.
 */
public final class GameApp extends MIDlet {

    public static GameApp instance;
    private GameCanvas canvas;

    protected final void startApp() {
        // The phone calls this again after every pauseApp; the game is built only once.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(1);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    /**
     * Only raises the flag; the running screen acts on it at its next paint.
     */
    protected final void pauseApp() { pause(); }

    /**
     * Stops the canvas, whose loop then ends the MIDlet through exit().
     */
    protected final void destroyApp(boolean unconditional) {
        // Null when the phone destroys the MIDlet before startApp has run.
        if (canvas != null) {
            canvas.stop();
        }
    }

    public static final void pause() { GameSystem.pauseRequested = true; }

    /**
     * instance is set in startApp, so this must not be called before the first start.
     */
    public static final void exit() { instance.notifyDestroyed(); }

    /**
     * The settings table that GameCanvas.readByte reads; a missing file gives an empty table.
     */
    public static final byte[] loadData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            // A missing file gives null here and throws on read. A failed read keeps the bytes
            // read so far.
            InputStream in = GameApp.class.getResourceAsStream("/k00.bin");
            for (int b = in.read(); b >= 0; b = in.read()) {
                data.write(b);
            }
            in.close();
        }
        catch (Exception ex) {}
        return data.toByteArray();
    }
}
