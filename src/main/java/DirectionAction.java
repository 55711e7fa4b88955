/*
 * Draws the title and the menu and handles their keys; the constructor's action number picks the
 * screen, 1 for the title and any other value for the menu. The title blinks one prompt and asks
 * for the menu on FIRE. The menu moves a highlight over three items and shows the high score below
 * them. Neither screen switches itself: each only sets pendingAction, which a caller polls through
 * getPendingAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every screen but the puzzle: action 1 the title, action 3 the menu.
 */
public final class DirectionAction {

    public static final int fontHeight = Font.getDefaultFont().getHeight();
    public static final int lineGap = 2;
    /**
     * Read once, when the class loads; tests set it directly to turn cheats on and off.
     */
    public static boolean cheatsEnabled = GameCanvas.readByte(31) != 0;
    public int frameCount;
    private final int action;
    /**
     * Stays 0 until a key asks for another screen, then holds 3 for the menu or 5 for the puzzle;
     * nothing here clears it again.
     */
    private int pendingAction;
    /**
     * Menu highlight, kept within 0 to 2 by the modulo steps in keyPressed.
     */
    private int selected;
    private final String[] texts;

    public DirectionAction(int action) {
        this.action = action;
        // 7 is the prompt on the title; the menu's items are 0 to 2, and 3 labels the high score.
        texts = new String[action == 1 ? 1 : 4];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = GameSystem.getText(action == 1 ? 7 : i);
        }
    }

    public final int getPendingAction() { return pendingAction; }

    public final void paint(Graphics g) {
        int width = GameSystem.getScreenWidth();
        int height = GameSystem.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        GameSystem.logo.drawFrame(g, 0, width - GameSystem.logo.getWidth() >> 1, 24);
        if (action == 1) {
            // Bit 4 of frameCount flips every 16 frames, so the prompt shows for 16 frames and
            // then hides for 16.
            if ((frameCount & 16) == 0) {
                GameSystem.drawText(g, texts[0], 10000, height - 3 * fontHeight);
            }
            return;
        }
        // The logo is drawn at y 24, so the first item starts 24 px below the logo's bottom edge.
        int y = GameSystem.logo.getHeight() + 48;
        for (int i = 0; i < 3; i++, y += fontHeight + lineGap) {
            if (i == selected) {
                g.setColor(0x3050a0);
                // The bar reaches 1 px above and 1 px below the text line.
                g.fillRect(24, y - 1, width - 48, fontHeight + 2);
            }
            GameSystem.drawText(g, texts[i], 10000, y);
        }
        GameSystem.drawText(g, texts[3] + " " + GameSystem.highScore, 10000, height - 2 * fontHeight);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (action == 1) {
            if (gameAction == Canvas.FIRE) {
                pendingAction = 3;
            }
            return;
        }
        switch (gameAction) {
            // Adding 2 modulo 3 steps back without going negative, so 0 wraps to 2.
            case Canvas.UP: { selected = (selected + 2) % 3; break; }
            case Canvas.DOWN: { selected = (selected + 1) % 3; break; }
            case Canvas.FIRE: {
                if (selected == 2) {
                    // The break skips setting pendingAction, so Quit asks for no other screen.
                    GameApp.instance.destroyApp(true);
                    break;
                }
                if (selected == 0) {
                    // Only New game resets and saves the level; Continue keeps the saved one.
                    GameSystem.currentLevel = 1;
                    GameSystem.save();
                }
                pendingAction = 5;
                break;
            }
            default: { break; }
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {}
}
