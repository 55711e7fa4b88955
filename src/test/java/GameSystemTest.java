/*
 * Checks that save writes a record that GameSystem reads back when the class loads again, that
 * texts come from the shipped resource, and that drawText's x value of 10000 centres the text.
 * restartedGameSystem gives a fresh copy of GameSystem whose static block runs again, while every
 * other class stays shared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameSystemTest {

    @BeforeClass
    public static void start() throws Exception { GameAppTest.startPhone(); }

    /** GameSystem as a new start of the game loads it, while everything else stays shared. */
    public static Class restartedGameSystem() throws Exception {
        URL classes = GameSystem.class.getProtectionDomain().getCodeSource().getLocation();
        // The child loader passes every name except GameSystem to its parent, so GameSystem alone
        // is defined again, from the same class files.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, GameSystem.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GameSystem")) {
                    return super.loadClass(name, resolve);
                }
                Class loaded = findLoadedClass(name);
                // A second definition of the same name in one loader would throw, so a class this
                // loader already defined is reused.
                return loaded != null ? loaded : findClass(name);
            }
        };
        // Passing true runs the static initializer now, which opens the record store and reads the
        // saved level and score.
        return Class.forName("GameSystem", true, loader);
    }

    @Test
    public void saveIsReadBackWhenTheClassStarts() throws Exception {
        GameSystem.currentLevel = 7;
        GameSystem.highScore = 123;
        GameSystem.save();
        Class restarted = restartedGameSystem();
        assertEquals(7, restarted.getField("currentLevel").getInt(null));
        assertEquals(123, restarted.getField("highScore").getInt(null));
    }

    @Test
    public void textsComeFromTheShippedResource() throws Exception {
        assertEquals("Game over", GameSystem.getText(9));
        assertEquals("Quit", GameSystem.getText(15));
        try {
            // The resource has entries 0 to 15, so reaching entry 16 runs off the end of the
            // stream and throws an EOFException, which is an IOException.
            GameSystem.readResource(16, "/k01.hex");
            fail("no entry 16");
        }
        catch (IOException expected) {}
        try {
            // getResourceAsStream returns null here, and readResource turns that into an
            // IOException.
            GameSystem.readResource(0, "/k24.hex");
            fail("no resource");
        }
        catch (IOException expected) {}
    }

    @Test
    public void drawTextCentresAt10000() {
        Image image = Image.createImage(176, 20);
        // A new Graphics draws in black, so after this fill any nonzero pixel is text ink.
        image.getGraphics().fillRect(0, 0, 176, 20);
        int width = GameSystem.drawText(image.getGraphics(), "Level complete", 10000, 0);
        assertEquals(width, GameSystem.drawText(null, "Level complete", 0, 0));
        int left = 176;
        int right = 0;
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < 20; y++) {
                if (GameAppTest.pixel(image, x, y) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue(left < right);
        // Centred text has left + right + 1 close to 176; for an 80 px wide string, x is 48, so
        // the ink spans 48 to 127 and 48 + 127 + 1 = 176. The 4 px margin allows for the blank
        // space at the sides of the glyphs.
        assertTrue(Math.abs(left + right + 1 - 176) <= 4);
    }
}
