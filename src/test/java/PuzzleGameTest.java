/*
 * Plays level 1 of PuzzleGame directly, without a canvas, painting into an off-screen image. Each
 * test first rewrites the board with the board helper, where 80 marks an empty cell. It then fires
 * shots straight up with the shoot helper and checks popping, falling bubbles, the ceiling drop,
 * level completion, game over and pause. Saved values are checked by loading GameSystem again
 * through GameSystemTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleGameTest {

    private final Graphics screen = Image.createImage(176, 208).getGraphics();
    private PuzzleGame game;

    @BeforeClass
    public static void start() throws Exception { GameAppTest.startPhone(); }

    /** Level 1 as GameCanvas builds it, past its "Level 1" prompt. */
    @Before
    public void play() {
        // Set before building the game, so that each test starts on level 1 whatever earlier tests
        // have saved.
        GameSystem.currentLevel = 1;
        game = new PuzzleGame();
        game.paint(screen);
        game.keyPressed(-5, Canvas.FIRE);
        game.paint(screen);
        // State 2 is active play, reached once FIRE clears the level prompt.
        assertEquals(2, game.state);
    }

    /** Empties the board, then puts colour c at column i, row j for each {i, j, c}. */
    private void board(int[][] bubbles) {
        for (int j = 0; j < PuzzleGame.rowCount; j++) {
            for (int i = 0; i < 11; i++) {
                game.grid[i][j] = 80;
            }
        }
        // The counts are rebuilt to match only the bubbles placed; colours run from 0 to 3.
        game.colorCounts = new int[4];
        for (int k = 0; k < bubbles.length; k++) {
            game.grid[bubbles[k][0]][bubbles[k][1]] = (byte) bubbles[k][2];
            game.colorCounts[bubbles[k][2]]++;
        }
    }

    /** Fires the colour straight up and plays until the ball has landed and its bubbles are gone. */
    private void shoot(int color) {
        game.currentColor = (byte) color;
        game.paint(screen);
        game.keyPressed(-5, Canvas.FIRE);
        // A stepState of 3 or more lasts while the shot is moving or resolving. The loop stops
        // when it drops below 3, or after 200 frames.
        for (int i = 0; i < 200 && game.stepState >= 3; i++) {
            // Each frame then moves play on by the longest step that it takes, 0.1 s.
            game.lastFrameTime = 1;
            game.paint(screen);
        }
    }

    @Test
    public void groupOfThreePopsAndWhatNoLongerHangsFalls() {
        // Three colour-0 bubbles sit in row 0 at columns 4 to 6, a colour-1 bubble hangs below
        // column 6, and a colour-2 bubble sits alone at column 0.
        board(new int[][] {{4, 0, 0}, {5, 0, 0}, {6, 0, 0}, {6, 1, 1}, {0, 0, 2}});
        shoot(0);
        assertEquals(1, game.stepState);
        assertEquals(80, game.grid[5][0]);
        assertEquals(80, game.grid[6][1]);
        // The colour-2 bubble is still attached to the ceiling, so it neither pops nor falls.
        assertEquals(2, game.grid[0][0]);
        // The shot and the three it joined popped, and one fell.
        assertEquals(5, game.score);
    }

    @Test
    public void shotsCountDownThenTheCeilingDrops() {
        board(new int[][] {{0, 0, 1}, {10, 0, 2}});
        shoot(0);
        // A shot fired straight up lands in column 5 of row 0.
        assertEquals(0, game.grid[5][0]);
        assertEquals(8, game.shotsLeft);
        game.shotsLeft = 0;
        shoot(3);
        // When shotsLeft reaches 0 the counter goes back to 9 and the ceiling comes down.
        assertEquals(9, game.shotsLeft);
        // The bubble that landed in row 0 is now one row lower, in row 1, like the rest of the
        // board.
        assertEquals(0, game.grid[5][1]);
        assertEquals(1, game.grid[0][1]);
        // The new top row is full across its whole rowLength.
        for (int i = 0; i < game.rowLength[0]; i++) {
            assertTrue(game.grid[i][0] != 80);
        }
    }

    @Test
    public void clearingTheBoardLeadsToTheNextLevelAndSavesIt() throws Exception {
        board(new int[][] {{4, 0, 0}, {5, 0, 0}});
        shoot(0);
        assertEquals(4, game.state);
        // The next level is saved as soon as the board is clear, before any key is pressed.
        assertEquals(2, GameSystemTest.restartedGameSystem().getField("currentLevel").getInt(null));
        game.keyPressed(-5, Canvas.FIRE);
        game.paint(screen);
        // A second screen, state 5, follows before the next FIRE starts level 2.
        assertEquals(5, game.state);
        game.keyPressed(-5, Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            game.paint(screen);
        }
        assertEquals(0, game.state);
        assertEquals(2, game.level);
        // Level 2 starts with three rows.
        assertTrue(game.grid[0][2] != 80);
        assertEquals(80, game.grid[0][3]);
    }

    @Test
    public void bubbleInTheLastRowEndsTheGameAndKeepsABetterScore() throws Exception {
        board(new int[0][]);
        // Every row except the last is filled, so the shot can only land in the last row.
        for (int j = 0; j < PuzzleGame.rowCount - 1; j++) {
            for (int i = 0; i < game.rowLength[j]; i++) {
                game.grid[i][j] = 1;
            }
        }
        game.colorCounts[1] = 1;
        GameSystem.highScore = 10;
        game.score = 50;
        shoot(0);
        game.paint(screen);
        // State 8 is game over; the score of 50 beats the high score of 10, so it is saved.
        assertEquals(8, game.state);
        assertEquals(50, GameSystemTest.restartedGameSystem().getField("highScore").getInt(null));
        game.keyPressed(-5, Canvas.FIRE);
        game.paint(screen);
        game.paint(screen);
        assertEquals(0, game.state);
        assertEquals(0, game.score);
        // FIRE after game over restarts at level 1 with a score of 0.
        assertEquals(1, game.level);
    }

    @Test
    public void softKeyAndPauseRequestPause() {
        // The -6 key toggles between play and pause.
        game.keyPressed(-6, 0);
        assertEquals(3, game.state);
        game.keyPressed(-6, 0);
        assertEquals(2, game.state);
        // pause only sets a flag, and the game picks it up on its next paint.
        GameApp.pause();
        game.paint(screen);
        assertEquals(3, game.state);
    }
}
