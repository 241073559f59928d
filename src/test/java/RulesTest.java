/*
 * Checks low-level game helpers through Game's reflective get, set and call hooks, after one
 * start-up to the main menu that every test in the class shares. Each test writes the fields a
 * helper reads, calls it by name, and checks its return value or the fields it leaves. The PNG
 * test rebuilds a 3x2 image inside the shared pixel buffer and compares the decoded pixels under
 * mirror, flip and transpose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: the in-memory PNG, the sprite variant walk, key groups, text markers and layout, node bounds, the board's refill and match, the pen's drift. */
public class RulesTest {
    /**
     * Runs once for the class, so all tests share one running game and see each other's field
     * changes.
     */
    @BeforeClass
    public static void start() {
        Game.start();
        Game.mainMenu();
    }

    /** Builds a PNG of the 3x2 pixels 1..6 after the given transform (0 = none) and returns its pixels. */
    private static int[] png(int transform) {
        // The whole fill, build and decode runs under one lock on GameScreen.class, so code
        // synchronized on that class never sees these fields half set.
        synchronized (GameScreen.class) {
            byte[] pixels = (byte[]) Game.get("pixelBuffer");
            byte[] saved = (byte[]) Game.get("originalPixels");
            // The six pixels take the last seven bytes but one, leaving the final byte untouched,
            // while the saved copy gets the same values from index 0.
            int start = pixels.length - 7;
            for (int i = 0; i < 6; i++) {
                pixels[start + i] = saved[i] = (byte) (i + 1);
            }
            Game.set("imageWidth", 3);
            Game.set("imageHeight", 2);
            Game.set("paletteIndex", 0);
            Game.set("transposed", false);
            Game.set("pixelOffset", start);
            // The first build comes before the transform and the second encodes its result;
            // createImage then decodes pngSize bytes from offset 0 of the buffer.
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
            // Transposing 3x2 gives 2x3, so transform 6 expects width 2, while the pixel count
            // stays 6 for every transform.
            assertEquals(transform == 6 ? 2 : 3, image.getWidth());
            return rgb;
        }
    }

    @Test
    public void pngDecodesAndTransformsPutPixelsWhereTheyBelong() {
        int[] plain = png(0);
        // Distinct neighbouring colours make each position checkable, since a pixel placed wrongly
        // would show another colour.
        for (int i = 1; i < 6; i++) {
            assertTrue("palette colours stay apart", plain[i] != plain[i - 1]);
        }
        int[] mirrored = png(4);
        int[] flipped = png(5);
        int[] turned = png(6);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                // Example: pixel (x 0, y 1) is plain[3]; the mirror puts it at 1*3+2 = 5, the flip
                // at 0*3+0 = 0, and the 2-wide transpose at 0*2+1 = 1.
                assertEquals(plain[y * 3 + x], mirrored[y * 3 + 2 - x]);
                assertEquals(plain[y * 3 + x], flipped[(1 - y) * 3 + x]);
                assertEquals(plain[y * 3 + x], turned[x * 2 + y]);
            }
        }
    }

    @Test
    public void findFrameWalksVariantsToTheEndMark() {
        short[] table = (short[]) Game.get("shortData");
        // The expected base is read from the short table at 843 plus the sprite index, so the test
        // follows the data and not a fixed number.
        int base = table[843 + 10];
        assertEquals(base, Game.call("findFrame", 10, 0));
        assertEquals("variant with transform 2", base + 1, Game.call("findFrame", 10, 2));
        assertEquals("unknown transform stops at the end mark", base + 1, Game.call("findFrame", 10, 7));
        assertEquals("raw image index", 600, Game.call("findFrame", 600, 3));
    }

    @Test
    public void keyGroupsMatchTheirMembersOnly() {
        // Code 198 is in group 196628 and 197 is not, while a plain code such as 251 matches
        // itself.
        assertTrue((Boolean) Game.call("matchesCode", 204 - 6, 196628));
        assertFalse((Boolean) Game.call("matchesCode", 204 - 7, 196628));
        assertTrue((Boolean) Game.call("matchesCode", 251, 251));
    }

    @Test
    public void replaceFormatFillsTheFirstMarkerOnly() {
        assertEquals("a 7 b %1", Game.call("replaceFormat", "a %1 b %1", "7", 1));
        assertEquals("no marker", Game.call("replaceFormat", "no marker", "7", 2));
    }

    /**
     * The timeout fails the test instead of letting a layoutText that never returns hang the run.
     */
    @Test(timeout = 20000)
    public void layoutTakesTabsAsSpacesAndSkipsUnusedControlCodes() {
        Game.call("layoutText", -1, 5, "a\tb\u0017c", 200, 100, false, false);
        short[] runs = (short[]) Game.get("textRuns");
        assertEquals("three words, six shorts each", 18, Game.get("runCount"));
        // Short 2 plus short 4 of the first run must stay below short 2 of the second run (index
        // 8), so b starts strictly past that sum.
        assertTrue("a space between a and b", runs[8] > runs[2] + runs[4]);
    }

    @Test
    public void boundsOfANodeWithoutChildrenSetNoInsets() {
        int node = (Integer) Game.call("createNode", 12544, 0, 0, 0, 100, 50, true);
        Game.call("snapChildrenToCenter", node);
        int[] data = ((Actor2[]) Game.get("actorPool"))[(Integer) Game.call("findActorSlot", node)].data;
        for (int i = 8; i < 12; i++) {
            assertEquals("inset " + i, 0, data[i]);
        }
        // Removing the node keeps it out of the shared actor pool for later tests.
        Game.call("removeNode", node, false);
    }

    /** A refill with no qualifying tile leaves the position empty; a move with no field matched or near is no win. */
    @Test
    public void boardRefillAndMatchWithNothingToGive() {
        int[] deco = (int[]) Game.get("ownedJobTypes");
        int[] shown = (int[]) Game.get("offeredJobs");
        deco[0] = 1 << 1 | 1 << 2 | 1 << 3;
        shown[0] = 1;
        shown[1] = 2;
        shown[2] = -1;
        ((int[]) Game.get("progressBySlot"))[0] = 0;
        Game.call("dealCards", 0, 3, 3); // tile 3 taken away, tiles 1 and 2 shown
        assertEquals("no tile qualifies: the position stays empty", -1, shown[2]);
        assertEquals(2, shown[1]);

        Game.set("activeSlot", 0);
        Game.set("currentJob", 0);
        ((int[]) Game.get("chosenItems"))[1] = 0;
        int stage = ((byte[]) Game.get("designFeatures"))[0];
        ((int[]) Game.get("jobStats"))[1] = stage ^ 0xAA; // each field 2 away: no match, no near miss
        // designState is cleared and the notice tail recorded first, so any win, loss or notice
        // from judgeDesign shows up as a change.
        Game.set("designState", 0);
        int tail = (Integer) Game.get("noticeTail");
        Game.call("judgeDesign");
        assertEquals("neither a win nor a loss", 0, Game.get("designState"));
        assertEquals("no notice", tail, Game.get("noticeTail"));
    }

    /** The drift (aimX, aimY) that computeDriftVector takes from the first cells of the given path. */
    private static int[] drift(int... cells) {
        // computeDriftVector reads the path from index 0 and leaves its result in aimX and aimY.
        Game.set("pathCells", cells);
        Game.set("pathIndex", 0);
        Game.call("computeDriftVector");
        return new int[] {(Integer) Game.get("aimX"), (Integer) Game.get("aimY")};
    }

    /** The pen's drift mirrors between up and down; a marker one cell off the path either way counts as on it. */
    @Test
    public void penDriftMirrorsAndOneCellOffCountsAsNone() {
        // Cells are row*155 + column; c is row 77, column 77, c - 311 is two rows up and one left,
        // c + 309 two rows down and one left, so the paths differ only in their vertical sign.
        int c = 155 * 77 + 77;
        int[] up = drift(c, c - 156, c - 311, c - 466, c, c, c, c);
        int[] down = drift(c, c + 154, c + 309, c + 464, c, c, c, c);
        assertEquals(up[0], down[0]);
        assertEquals(-up[1], down[1]);
        // Each offset puts the pen one cell right, left, down or up from the single path cell.
        for (int off : new int[] {1, -1, 155, -155}) {
            Game.set("pathCells", new int[] {c});
            Game.set("pathIndex", 0);
            Game.set("penCell", c + off);
            // Carries are zeroed first, so any remainder seen afterwards comes from this call.
            Game.set("pullCarryX", 0);
            Game.set("pullCarryY", 0);
            Game.call("pullPenToPath");
            assertEquals("x remainder, off " + off, 0, Game.get("pullCarryX"));
            assertEquals("y remainder, off " + off, 0, Game.get("pullCarryY"));
            assertEquals(c + off, Game.get("penCell"));
        }
    }
}
