import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Trace the design with the arrow keys, then wipe the dots with the window; the end notice 27 follows. */
public class TraceTest {
    /**
     * Reads an int field of the game by name.
     */
    static int i(String name) {
        return (Integer) Game.get(name);
    }

    /** The player's path: Play, slot 0, its intro, the first card's start, buy and confirm the design, the match notice. */
    static void enterTracing() {
        Game.board();
        fromBoard(3); // buy the shown design, then the first one (the view goes back to it), confirm
    }

    /** From the board: the first card's start, then taps on the design button, then the match notice by keys. */
    static void fromBoard(int taps) {
        DesignTest.openDesign();
        for (int n = 0; n < taps; n++) {
            // 119, 202 is the design button.
            Game.tap(119, 202);
        }
        Game.waitUntil("the match notice", () -> Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT); // the first key after taps only switches to key input
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the pen", () -> i("tracingPhase") == 2);
    }

    /** Holds the arrow toward the path a few cells ahead of the pen; closes notices as they come. */
    static void traceByKeys() {
        int[] path = (int[]) Game.get("pathCells");
        int held = 0;
        // Stops after 60 seconds if the pen never gets there. The phase check after the call
        // decides the result.
        long end = System.currentTimeMillis() + 60000;
        while (i("tracingPhase") == 2 && System.currentTimeMillis() < end) {
            int key = 0;
            if (Game.noticePhase() != 2) {
                int pen = i("penCell");
                // The target is 4 cells past pathIndex, held at the last cell near the path's end.
                int next = path[Math.min(i("pathIndex") + 4, path.length - 1)];
                // Cells are row * 155 + column, so % gives the column and / the row. The larger
                // difference picks the arrow.
                int dx = next % 155 - pen % 155;
                int dy = next / 155 - pen / 155;
                key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            }
            // A key is pressed or released only when the direction changes, so an arrow stays held
            // between turns.
            if (key != held) {
                if (held != 0) {
                    Game.canvas().keyReleased(held);
                }
                if (key != 0) {
                    Game.canvas().keyPressed(key);
                }
                held = key;
            }
            // While a notice is open, no arrow is held and the left soft key closes the notice.
            if (key == 0) {
                Game.key(Game.LEFT_SOFT);
            }
            Game.pause(30);
        }
        if (held != 0) {
            Game.canvas().keyReleased(held);
        }
    }

    /** Steers the 28x28 wipe window with the arrows over every 8th dot of the trail. */
    static void wipeByKeys() {
        int[] dots = (int[]) Game.get("trailCells");
        // Visits every 8th dot and stops once the phase leaves 4.
        for (int n = 0; n < i("trailLength") && i("tracingPhase") == 4; n += 8) {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                // wipeX and wipeY keep 10 fraction bits, so >> 10 gives pixels. The dot's screen x
                // is its column plus canvasX.
                int dx = i("canvasX") + dots[n] % 155 - (i("wipeX") >> 10);
                int dy = i("canvasY") + dots[n] / 155 - (i("wipeY") >> 10);
                // Within 3 pixels on both axes counts as over the dot. Each dot gets 5 seconds.
                if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                    break;
                }
                int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
                Game.canvas().keyPressed(key);
                Game.pause(20);
                Game.canvas().keyReleased(key);
            }
        }
    }

    @Test
    public void keysTraceAndWipe() throws Exception {
        enterTracing();
        traceByKeys();
        assertEquals("the pen reached the end of the path", 4, i("tracingPhase"));
        int[] path = (int[]) Game.get("pathCells");
        // pathIndex ends on the last cell of the path.
        assertEquals(path.length - 1, i("pathIndex"));
        assertTrue("clean curve sections fill the bonus meter", i("bonusShown") > 0);
        wipeByKeys();
        Game.waitUntil("the end notice", () -> Game.noticePhase() == 2
                && ((Actor[]) Game.get("noticeRing"))[i("noticeHead")].variant == 27);
        assertTrue("a grade for the trace", ((int[]) Game.get("criterionStars"))[1] >= 1);
    }
}
