/*
 * Loads the shipped .hex resources and checks that frames are counted and sized correctly, that
 * the mirror flags move the pixels, that the shade flag recolours them, and that a missing
 * resource gives no frames. Colours are read at one pixel through GameAppTest.pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class HexSpriteTest {

    @BeforeClass
    public static void start() throws Exception { GameAppTest.startPhone(); }

    @Test
    public void loadsEachEntryOfTheContainerAsAFrame() {
        // 64 sets none of the mirror or shade bits, so transform returns each image unchanged.
        HexSprite bubbles = new HexSprite(64, "/k20.hex");
        assertEquals(5, bubbles.getFrameCount());
        // getWidth and getHeight come from frame 0 only; frame 4 is just 5 px wide.
        assertEquals(16, bubbles.getWidth());
        assertEquals(16, bubbles.getHeight());
        assertEquals(5, bubbles.getFrame(4).getWidth());
        assertEquals(0xff3030, GameAppTest.pixel(bubbles.getFrame(0), 8, 8));
        assertEquals(0x3070ff, GameAppTest.pixel(bubbles.getFrame(2), 8, 8));
        assertNull(bubbles.getFrame(5));
    }

    @Test
    public void mirrorFlagsMoveTheCorner() {
        // Frame 1 of the backdrop quadrant has a square in its top left corner.
        assertEquals(0x5060a0, GameAppTest.pixel(new HexSprite(0, "/k81.hex").getFrame(1), 0, 0));
        // The quadrant frame is 88 by 104, so 87 is its last column and 103 its last row.
        assertEquals(0x5060a0, GameAppTest.pixel(new HexSprite(32, "/k81.hex").getFrame(1), 87, 0));
        assertEquals(0x5060a0, GameAppTest.pixel(new HexSprite(1024, "/k81.hex").getFrame(1), 0, 103));
        // 1056 is 32 + 1024, which mirrors the frame both ways, so the corner moves to the
        // opposite one.
        assertEquals(0x5060a0, GameAppTest.pixel(new HexSprite(1056, "/k81.hex").getFrame(1), 87, 103));
    }

    @Test
    public void shadeFlagScalesAndShiftsEachChannel() {
        HexSprite.brightness = 128;
        HexSprite.colorShift = 48;
        // 0xff * 128 / 256 + 48 = 0xaf; 0x30 gives 0x48.
        assertEquals(0xaf4848, GameAppTest.pixel(HexSprite.loadScaled("/k20.hex", 4096).getFrame(0), 8, 8));
        // The same frame loaded without the shade bit keeps its colour, so only flag 4096 applies
        // the brightness and shift.
        assertEquals(0xff3030, GameAppTest.pixel(HexSprite.loadScaled("/k20.hex", 64).getFrame(0), 8, 8));
        HexSprite.brightness = 256;
        HexSprite.colorShift = 255;
        // Any channel plus a shift of 255 reaches the cap of 255, so every colour turns white.
        assertEquals(0xffffff, GameAppTest.pixel(HexSprite.loadScaled("/k20.hex", 4096).getFrame(0), 8, 8));
    }

    @Test
    public void missingResourceHasNoFrames() {
        // No such resource is shipped, so the sprite is built with no frames.
        HexSprite missing = HexSprite.load("/k78.hex");
        assertEquals(0, missing.getFrameCount());
        assertNull(missing.getFrame(0));
    }
}
