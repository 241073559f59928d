import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 8: a job on full progress brings the level-up job; passing it levels the character up, at level 3 maxed. */
public class LevelUpTest {
    static int[] ints(String name) {
        return (int[]) Game.get(name);
    }

    /** Character 0 traces job row (design 0 matched, as TraceTest; bannerState 1 as beginGame sets it) to the results. */
    static void play(int row) {
        Game.call("setViewport", row, 0);
        ints("columnValues")[1] = 0;
        Game.set("bannerState", 1);
        Game.set("lockCount", 3);
        Game.call("handleSelection");
        Game.waitUntil("the pen", () -> TraceTest.i("cameraBoundsY") == 2);
        TraceTest.traceByKeys();
        TraceTest.wipeByKeys();
        Game.waitUntil("the end notice", () -> Game.noticePhase() == 2 && AwardsTest.notice() == 27);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil("the results", () -> Game.state() == 2300);
    }

    /** OK on the results and the notices after them (awards strip: its picture); the notices seen. */
    static Set<Integer> answer(long ms) {
        Set<Integer> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Game.pause(300)) {
            if (Game.currentMenu() == 6) {
                Game.tap(120, 211);
            } else if (Game.noticePhase() == 2) {
                seen.add(AwardsTest.notice());
                Game.key(Game.LEFT_SOFT);
            }
        }
        return seen;
    }

    @Test
    public void fullProgressLevelsUpThenMaxes() {
        Game.start();
        Game.mainMenu();
        Game.call("selectLevel", 0, false);
        Game.call("openMenu", 8);
        Game.set("introDone", true);
        Game.waitUntil("game mode", () -> (Boolean) Game.get("isActive"));
        ints("colOffsets")[0] = 14 << 10; // one job short of the 15 of level 0
        play(3);
        assertEquals("+1 progress", 15, ints("colOffsets")[0] >> 10);
        assertArrayEquals("only the level-up job", new int[] {15, -1, -1}, java.util.Arrays.copyOf(ints("aTable"), 3));
        answer(3000);
        Game.waitUntil("the board", () -> Game.state() == 2205);

        play(15);
        Set<Integer> seen = answer(5000);
        assertEquals("level 1", 1, ints("cursorPath")[0]);
        assertEquals("progress starts over", 0, ints("colOffsets")[0]);
        assertTrue("level-up notices " + seen, seen.contains(0x8002) && seen.contains(0x8004));
        assertEquals(2205, Game.state());

        ints("cursorPath")[0] = 2; // as if level 2 was reached the same way
        Game.call("updateStage");
        play(17);
        seen = answer(5000);
        assertEquals("level 3", 3, ints("cursorPath")[0]);
        assertEquals("maxed bit", 1, (Integer) Game.get("pathLength") & 1);
        assertTrue("maxed notice " + seen, seen.contains(0x8003));
    }
}
