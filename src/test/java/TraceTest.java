import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: trace the design with the arrow keys, then wipe the dots with the window; the end notice 27 follows. */
public class TraceTest {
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
            Game.tap(119, 202);
        }
        Game.waitUntil("the match notice", () -> Game.noticePhase() == 2);
        Game.key(Game.LEFT_SOFT); // the first key after taps only switches to key input
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the pen", () -> i("cameraBoundsY") == 2);
    }

    /** Holds the arrow toward the path a few cells ahead of the pen; closes notices as they come. */
    static void traceByKeys() {
        int[] path = (int[]) Game.get("mapCells");
        int held = 0;
        long end = System.currentTimeMillis() + 60000;
        while (i("cameraBoundsY") == 2 && System.currentTimeMillis() < end) {
            int key = 0;
            if (Game.noticePhase() != 2) {
                int pen = i("markerIndex");
                int next = path[Math.min(i("animCount") + 4, path.length - 1)];
                int dx = next % 155 - pen % 155;
                int dy = next / 155 - pen / 155;
                key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            }
            if (key != held) {
                if (held != 0) {
                    Game.canvas().keyReleased(held);
                }
                if (key != 0) {
                    Game.canvas().keyPressed(key);
                }
                held = key;
            }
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
        int[] dots = (int[]) Game.get("cellCosts");
        for (int n = 0; n < i("cellCount") && i("cameraBoundsY") == 4; n += 8) {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                int dx = i("animY") + dots[n] % 155 - (i("camX") >> 10);
                int dy = i("animScale") + dots[n] / 155 - (i("camY") >> 10);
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
        assertEquals("the pen reached the end of the path", 4, i("cameraBoundsY"));
        int[] path = (int[]) Game.get("mapCells");
        assertEquals(path.length - 1, i("animCount"));
        assertTrue("clean curve sections fill the bonus meter", i("mixGain") > 0);
        wipeByKeys();
        Game.waitUntil("the end notice", () -> Game.noticePhase() == 2
                && ((Actor[]) Game.get("actions"))[i("actionHead")].variant == 27);
        assertTrue("a grade for the trace", ((int[]) Game.get("dTable"))[1] >= 1);
    }
}
