/*
 * Runs the MIDlet on MicroEmulator's headless device inside the test JVM, and every test class
 * shares that one run through startPhone. The class also supplies the reflection and pixel helpers
 * that the other tests use. Tests run in name order, so the title check sees the first screen
 * before menuExitEndsTheMidlet ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/** The game as the phone runs it; the last test ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAppTest {

    /** Starts GameApp once on MicroEmulator's headless device, in this JVM. */
    public static synchronized void startPhone() throws Exception {
        // startApp sets GameApp.instance, so once the MIDlet is running, later calls skip starting
        // the emulator again.
        if (GameApp.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameApp"});
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so callers compare only RGB.
        return rgb[0] & 0xffffff;
    }

    @BeforeClass
    public static void start() throws Exception { startPhone(); }

    @Test
    public void firstScreenIsTheTitleOverTheBackdrop() throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        EmulatorContext phone = (EmulatorContext) context.get(MIDletBridge.getMicroEmulator());
        // The 176 by 208 play area is centred in the device display; on a 240 px wide display, for
        // example, logoX is (240 - 176) / 2 + 88 = 120, the centre column of the play area.
        int top = (phone.getDeviceDisplay().getFullHeight() - 208) / 2;
        int logoX = (phone.getDeviceDisplay().getFullWidth() - 176) / 2 + 88;
        BufferedImage screen = null;
        // Polls for up to 100 times 50 ms, about 5 s, until the logo's colour shows, because the
        // canvas paints on its own thread.
        for (int i = 0; i < 100 && (screen == null || (screen.getRGB(logoX, top + 30) & 0xffffff) != 0xe0a020); i++) {
            Thread.sleep(50);
            J2SEMutableImage display = (J2SEMutableImage) phone.getDisplayComponent().getDisplayImage();
            screen = display == null ? null : (BufferedImage) display.getImage();
        }
        // The logo inside the play area, the backdrop quadrant's colour above it.
        assertEquals(0xe0a020, screen.getRGB(logoX, top + 30) & 0xffffff);
        // Pixel 0, 0 lies outside the play area.
        assertEquals(0x283050, screen.getRGB(0, 0) & 0xffffff);
    }

    private static void press(DisplayAccess phone, int keyCode) {
        phone.keyPressed(keyCode);
        phone.keyReleased(keyCode);
    }

    @Test
    public void menuExitEndsTheMidlet() throws Exception {
        DisplayAccess phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // On the title, FIRE asks for the menu.
        press(phone, -5);
        Object menu = null;
        // Waits until the menu, action 3, is the current screen, since the switch happens on the
        // canvas's own thread.
        for (int i = 0; i < 100 && (menu == null || !field(menu, "action").equals(Integer.valueOf(3))); i++) {
            Thread.sleep(20);
            menu = field(phone.getCurrent(), "directionAction");
        }
        // '2' moves the highlight up, and from 0 that wraps to 2, the Quit item.
        press(phone, '2');
        press(phone, -5);
        // Gives the emulator up to about 2 s to drop the MIDlet after destroyApp.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GameApp.instance; i++) {
            Thread.sleep(20);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameApp.instance);
    }
}
