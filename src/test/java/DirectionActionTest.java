/*
 * Drives a GameCanvas built on the title screen through its key and paint methods, and reads its
 * private fields by reflection to tell which screen or puzzle level is current. Each press sends a
 * key down and up and then paints, and the assertions read state only after that paint. The menu
 * tests check where each item leads; the cheat test checks that the star key skips a level only
 * while cheatsEnabled is set.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class DirectionActionTest {

    private final GameCanvas canvas = new GameCanvas(1);
    private final Graphics screen = Image.createImage(176, 220).getGraphics();

    @BeforeClass
    public static void start() throws Exception { GameAppTest.startPhone(); }

    private void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        canvas.paint(screen);
    }

    private int action() throws Exception {
        Object menu = GameAppTest.field(canvas, "directionAction");
        // A null directionAction is taken to mean the puzzle is showing, and it is reported as 5,
        // the number the menu uses to ask for it.
        return menu == null ? 5 : ((Integer) GameAppTest.field(menu, "action")).intValue();
    }

    private PuzzleGame puzzle() throws Exception { return (PuzzleGame) GameAppTest.field(canvas, "puzzle"); }

    private void toMenu() throws Exception {
        canvas.paint(screen);
        assertEquals(1, action());
        press(-5);
        assertEquals(3, action());
    }

    @Test
    public void continueStartsTheSavedLevelAndQuitReturnsToTheMenu() throws Exception {
        toMenu();
        GameSystem.currentLevel = 4;
        // '8' moves the highlight down to Continue and '5' fires it, so the level set just before
        // is the one that starts.
        press('8');
        press('5');
        assertEquals(4, puzzle().level);
        // The phone stopping the canvas leaves the game paused.
        canvas.stop();
        // State 3 is the paused state, the same state the soft key gives in PuzzleGameTest.
        assertEquals(3, puzzle().state);
        press(-7);
        assertEquals(3, action());
    }

    @Test
    public void newGameStartsLevelOneAndSavesIt() throws Exception {
        GameSystem.currentLevel = 4;
        toMenu();
        // The highlight is still on the first item, New game, which resets the level to 1.
        press(-5);
        assertEquals(1, puzzle().level);
        // Loading GameSystem again reads back what save wrote to the record store.
        assertEquals(1, GameSystemTest.restartedGameSystem().getField("currentLevel").getInt(null));
    }

    @Test
    public void starSkipsALevelOnlyWithCheatsOn() throws Exception {
        toMenu();
        press(-5);
        press('*');
        assertEquals(1, puzzle().level);
        // The flag is turned off again before the asserts, so a failing assert cannot leave cheats
        // on for the other tests that share it.
        DirectionAction.cheatsEnabled = true;
        press('*');
        DirectionAction.cheatsEnabled = false;
        assertEquals(2, puzzle().level);
        assertEquals(4, puzzle().state);
    }
}
