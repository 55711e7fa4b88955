/*
 * Runs a full-screen MIDP canvas whose own thread repaints roughly every frameDelay milliseconds
 * and which hosts one active screen: a PuzzleGame for action 5 or a DirectionAction for any other
 * nonzero action. Settings come from a byte table that is loaded on first use and read through
 * readByte and readShort. The first paint sizes the canvas, loads four corner sprites, creates the
 * starting screen and places a 176x208 area. Each later paint polls the active screen for a
 * switch, redraws the corners while pendingFrames is positive, then delegates drawing. Key events
 * are normalised and mapped to game actions before they are forwarded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The run loop continues only while this equals the running thread; start replaces it and stop
     * clears it, which ends the loop.
     */
    private volatile Thread thread = null;
    private boolean needsClear;
    private long currentTime;
   private long previousTime;
    private int currentAction;
    /**
     * After any nonzero setAction exactly one of these two is non-null.
     */
    private PuzzleGame puzzle;
    private DirectionAction directionAction;
    private boolean needsLayout;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Counts upcoming paints that also redraw the corner sprites: 1 from the constructor, plus 2
     * per action switch and 3 per size change.
     */
    public  int pendingFrames;
    public  int offsetX;
    public  int offsetY;
    public  static boolean spritesLoaded;
    /**
     * Masked to 0..255; a nonzero value in either byte switches paint into fixed-offset mode and
     * sets fixedLayout.
     */
    public static final int layoutX = readByte(34) & 0xff;
    public static final int layoutY = readByte(35) & 0xff;
    public static boolean fixedLayout;
    /**
     * These are raw signed bytes, unlike layoutX and layoutY, so they range from -128 to 127.
     */
    public static final int softKeyLeft = readByte(20);
    public static final int softKeyRight = readByte(21);
    public static final int fireKey = readByte(29);
    public static final int backgroundCount = readByte(30);
    /**
     * Target milliseconds per frame; every action switch resets it to 25.
     */
    private static int frameDelay = 25;
    /**
     * Subtracted from the corner sprite positions; fixed layout replaces both with layoutX and
     * layoutY.
     */
    public static int shiftX = 32;
    public static int shiftY = 56;
    public HexSprite topLeft;
    public HexSprite topRight;
    public HexSprite bottomLeft;
    public HexSprite bottomRight;
    
    public static final int getFrameDelay() { return frameDelay; }
    public static final void setFrameDelay(int newFrameDelay) { frameDelay = newFrameDelay; }
    public static byte[] dataTable;
    // Big-endian 16-bit value from the data table
    public static final int readShort(int address) { return ((readByte(address) & 0xff) << 8) + (readByte(address + 1) & 0xff); }
    /**
     * Reading a static field triggers these initialisers, so the table loads during class
     * initialisation. Addresses past its end read as 0, so a short table gives layoutX 0 and the
     * centred layout.
     */
    public static final int readByte(int address) {
        if (dataTable == null) { dataTable = GameApp.loadData(); }
        return address < dataTable.length ? dataTable[address] : 0;
    }
    /**
     * Action 0 means keep the current screen. Otherwise both screens are dropped before the new
     * one is built, and the next two paints redraw the corners.
     */
    protected final void setAction(int action) {
        if (action != 0) {
            GameSystem.releaseResources();
            puzzle = null;
            directionAction = null;
            System.gc();
            GameCanvas.setFrameDelay(25);
            currentAction = action;
            if (currentAction == 5) {
                puzzle = new PuzzleGame();
            } else {
                directionAction = new DirectionAction(currentAction);
            }
            currentTime = System.currentTimeMillis();
            pendingFrames += 2;
        }
    }

    public GameCanvas(int initialAction) {
        needsLayout = true;
        canvasWidth = 0;
        canvasHeight = 0;
        pendingFrames = 1;
        offsetX = 0;
        offsetY = 0;
        needsClear = true;
        currentAction = initialAction;
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        if (needsClear) {
            needsClear = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1024, 1024);
        }
        if (needsLayout) {
            needsLayout = false;
            // A nonzero width at 36 overrides the device size. The height at 38 is used only in
            // that case.
            canvasWidth = readShort(36);
            canvasHeight = readShort(38);
            if (canvasWidth == 0) {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
            }
            if (layoutX > 0 || layoutY > 0) {
                fixedLayout = true;
                shiftX = layoutX;
                shiftY = layoutY;
                loadSprites();
            } else {
                // If the four-sprite probe finds no frames, all four corners are built from one
                // file with different first arguments.
                loadSprites();
                if (!spritesLoaded) {
                    topLeft = new HexSprite(0, "/k81.hex");
                    topRight = new HexSprite(32, "/k81.hex");
                    bottomLeft = new HexSprite(1024, "/k81.hex");
                    bottomRight = new HexSprite(1056, "/k81.hex");
                }
            }
            // Runs after sprite loading, so the starting screen is created on the first paint; a
            // starting action of 0 creates none.
            setAction(currentAction);
            if (fixedLayout) {
                offsetX = layoutX;
                offsetY = layoutY;
            } else {
                // Center the 176x208 play area on the screen
                offsetX = canvasWidth - 176 >> 1;
                // Subtraction binds tighter than the shift. On a 240x320 screen this gives (64>>1,
                // 112>>1) = (32, 56), and a screen smaller than 176x208 gives negative offsets.
                offsetY = canvasHeight - 208 >> 1;
            }
        }
        graphics.translate(offsetX, offsetY);
        try {
            int pendingAction = 0;
            // The screen is polled before drawing, so a nonzero result switches screens within
            // this same frame.
            if (directionAction != null) {
                directionAction.frameCount++;
            }
            if (directionAction != null) {
                pendingAction = directionAction.getPendingAction();
            }
            if (puzzle != null) {
                pendingAction = puzzle.getPendingAction();
            }
            setAction(pendingAction);
            if (pendingFrames > 0) {
                --pendingFrames;
                // In translated coordinates this clip covers the whole canvas, so the corners can
                // draw outside the play area.
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
                drawSprites(graphics);
            }
            graphics.setClip(0, 0, 176, 208);
            if (directionAction != null) {
                directionAction.paint(graphics);
            }
            if (puzzle != null) {
                puzzle.paint(graphics);
            }
        }
        catch (Exception ex) {}
        graphics.translate(-offsetX, -offsetY);
    }

    private void loadSprites() {
        topLeft = new HexSprite(0, "/k78.hex");
        if (topLeft.getFrameCount() > 0) {
            spritesLoaded = true;
            topRight = new HexSprite(0, "/k79.hex");
            bottomLeft = new HexSprite(0, "/k80.hex");
            bottomRight = new HexSprite(0, "/k81.hex");
        }
    }

    /**
     * Nothing is drawn if topLeft has no frame 0. With four separate sprites, the tiles are placed
     * by topLeft's size; for example, a width of 88 and shiftX 32 put topRight at x 56. Otherwise
     * each sprite draws frames 0 and 1 on fixed 88 and 104 steps, half of 176 and 208.
     */
    public final void drawSprites(Graphics graphics) {
        if (topLeft.getFrame(0) != null) {
            if (fixedLayout || spritesLoaded) {
                topLeft.drawFrame(graphics, 0, -shiftX, -shiftY);
                topRight.drawFrame(graphics, 0, topLeft.getWidth() - shiftX, -shiftY);
                bottomLeft.drawFrame(graphics, 0, -shiftX, topLeft.getHeight() - shiftY);
                bottomRight.drawFrame(graphics, 0, topLeft.getWidth() - shiftX, topLeft.getHeight() - shiftY);
            } else {
                topLeft.drawFrame(graphics, 0, -shiftX, -shiftY);
                topLeft.drawFrame(graphics, 1, -shiftX, -shiftY);
                topRight.drawFrame(graphics, 0, 88 - shiftX, -shiftY);
                topRight.drawFrame(graphics, 1, 88 - shiftX, -shiftY);
                bottomLeft.drawFrame(graphics, 0, -shiftX, 104 - shiftY);
                bottomLeft.drawFrame(graphics, 1, -shiftX, 104 - shiftY);
                bottomRight.drawFrame(graphics, 0, 88 - shiftX, 104 - shiftY);
                bottomRight.drawFrame(graphics, 1, 88 - shiftX, 104 - shiftY);
            }
        }
    }

    /**
     * Each call starts a new thread, and the previous one exits its loop because it no longer
     * matches.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The puzzle is paused before the thread is cleared, and any exception from pause is ignored.
     */
    public final synchronized void stop() {
        try {
            if (puzzle != null) {
                puzzle.pause(true);
            }
        }
        catch (Exception ex) {}
        thread = null;
    }

    public final void run() {
        boolean needsExit = false;
        try {
            while (Thread.currentThread() == thread) {
                needsExit = true;
                currentTime = System.currentTimeMillis();
                // A long gap between frames means the app was suspended
                if (previousTime != 0L && currentTime - previousTime > 2500L) {
                    GameApp.pause();
                }

                previousTime = currentTime;
                // stop may have cleared the thread during this iteration.
                if (thread != null) {
                    repaint();
                    serviceRepaints();
                }
                // Waits out the rest of the frame: with a 25 ms delay and a 10 ms paint the wait
                // is 15 ms. An overrun gives a 2 ms minimum, since wait(0) would block until
                // notified.
                long wait = currentTime + GameCanvas.frameDelay - System.currentTimeMillis();
                if (wait <= 0L) {
                    wait = 2L;
                }
                synchronized (this) {
                    wait(wait);
                }
            }
        }
        catch (Exception ex) {}
        // This is true only if the loop ran at least once, so ending the loop through stop or an
        // exception then exits the app.
        if (needsExit) {
            GameApp.exit();
        }
    }

    /**
     * This redraws the corners for the next three paints but does not recompute the layout.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        pendingFrames += 3;
        GameApp.pause();
    }

    protected final void hideNotify() { GameApp.pause(); }

    protected final void keyPressed(int keyCode) { handleKey(true, keyCode); }

    protected final void keyReleased(int keyCode) { handleKey(false, keyCode); }

    /**
     * Platform codes -202 and -203, plus or minus 20 and 21, and the negated soft-key values are
     * all folded into softKeyLeft or softKeyRight. For example, -20 becomes softKeyLeft.
     */
    private void handleKey(boolean pressed, int keyCode) {
        int action = 0;
        if (keyCode == -202) {
            keyCode = softKeyLeft;
        }
        if (keyCode == -203) {
            keyCode = softKeyRight;
        }
        if (Math.abs(keyCode) == 20) {
            keyCode = softKeyLeft;
        }
        if (Math.abs(keyCode) == 21) {
            keyCode = softKeyRight;
        }
        if (keyCode == -softKeyLeft) {
            keyCode = softKeyLeft;
        }
        if (keyCode == -softKeyRight) {
            keyCode = softKeyRight;
        }
        try {
            // getGameAction can throw for key codes that are not valid, and then the action stays
            // 0.
            action = getGameAction(keyCode);
        }
        catch (Exception ex) {}
        // Digit keys 2, 4, 6, 8 and 5 override the platform game action with up, left, right, down
        // and fire.
        switch (keyCode) {
            case KEY_NUM2: { action = UP; break; }
            case KEY_NUM4: { action = LEFT; break; }
            case KEY_NUM6: { action = RIGHT; break; }
            case KEY_NUM8: { action = DOWN; break; }
            case KEY_NUM5: { action = FIRE; break; }
            default: { break; }
        }
        // The screen receives the normalised key code together with the mapped action.
        if (puzzle != null) {
            if (pressed) {
                puzzle.keyPressed(keyCode, action);
            } else {
                puzzle.keyReleased(keyCode, action);
            }
        }
        if (directionAction != null) {
            if (pressed) {
                directionAction.keyPressed(keyCode, action);
                return;
            }
            directionAction.keyReleased(keyCode, action);
        }
    }
}
