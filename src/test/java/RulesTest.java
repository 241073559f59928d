import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: the in-memory PNG, the sprite variant walk, key groups and text markers. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /** Builds a PNG of the 3x2 pixels 1..6 after the given transform (0 = none) and returns its pixels. */
    private static int[] png(int transform) {
        synchronized (GameScreen.class) {
            byte[] pixels = (byte[]) Game.get("pixelBuffer");
            byte[] saved = (byte[]) Game.get("imageData");
            int start = pixels.length - 7;
            for (int i = 0; i < 6; i++) {
                pixels[start + i] = saved[i] = (byte) (i + 1);
            }
            Game.set("imageWidth", 3);
            Game.set("imageHeight", 2);
            Game.set("paletteIndex", 0);
            Game.set("transposed", false);
            Game.set("pixelOffset", start);
            Game.call("buildPng", start);
            if (transform == 4) {
                Game.call("flipImage", true, false);
            } else if (transform == 5) {
                Game.call("flipImage", false, true);
            } else if (transform == 6) {
                Game.call("transposeImage", false, false);
            }
            Game.call("buildPng", start);
            Image image = (Image) Game.call("createImage", pixels, 0, Game.get("pngSize"));
            int[] rgb = new int[image.getWidth() * image.getHeight()];
            image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            assertEquals(6, rgb.length);
            assertEquals(transform == 6 ? 2 : 3, image.getWidth());
            return rgb;
        }
    }

    @Test
    public void pngDecodesAndTransformsPutPixelsWhereTheyBelong() {
        int[] plain = png(0);
        for (int i = 1; i < 6; i++) {
            assertTrue("palette colours stay apart", plain[i] != plain[i - 1]);
        }
        int[] mirrored = png(4);
        int[] flipped = png(5);
        int[] turned = png(6);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                assertEquals(plain[y * 3 + x], mirrored[y * 3 + 2 - x]);
                assertEquals(plain[y * 3 + x], flipped[(1 - y) * 3 + x]);
                assertEquals(plain[y * 3 + x], turned[x * 2 + y]);
            }
        }
    }

    @Test
    public void findFrameWalksVariantsToTheEndMark() {
        short[] table = (short[]) Game.get("spriteTable");
        int base = table[843 + 10];
        assertEquals(base, Game.call("findFrame", 10, 0));
        assertEquals("variant with transform 2", base + 1, Game.call("findFrame", 10, 2));
        assertEquals("unknown transform stops at the end mark", base + 1, Game.call("findFrame", 10, 7));
        assertEquals("raw image index", 600, Game.call("findFrame", 600, 3));
    }

    @Test
    public void keyGroupsMatchTheirMembersOnly() {
        assertTrue((Boolean) Game.call("matchesCode", 204 - 6, 196628));
        assertFalse((Boolean) Game.call("matchesCode", 204 - 7, 196628));
        assertTrue((Boolean) Game.call("matchesCode", 251, 251));
    }

    @Test
    public void replaceFormatFillsTheFirstMarkerOnly() {
        assertEquals("a 7 b %1", Game.call("replaceFormat", "a %1 b %1", "7", 1));
        assertEquals("no marker", Game.call("replaceFormat", "no marker", "7", 2));
    }
}
