import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A job on full progress brings the level-up job; passing it levels the character up, at level 3 maxed. */
public class LevelUpTest {
    static int[] ints(String name) {
        return (int[]) Game.get(name);
    }

    /** Character 0 (level 2 as if reached the same way) traces the level-up job row (its design preset) to the results. */
    static void play(int row) {
        // setViewport, the two sets and handleSelection each run with the game loop held between
        // frames.
        Game.call("setViewport", row, 0);
        Game.set("progressGain", 1);
        Game.set("designState", 3);
        Game.call("handleSelection");
        Game.waitUntil("the pen", () -> TraceTest.i("tracingPhase") == 2);
        ResultsTest.finishJob();
    }

    /** OK on the results and the notices after them (awards strip: its picture) until the board or the main menu; the notices seen. */
    static Set<Integer> answer() {
        Set<Integer> seen = new HashSet<>();
        // Stops at the board (2205), at the main menu (menu 0) or after 10 s, polling every 300
        // ms.
        for (long end = System.currentTimeMillis() + 10000; Game.state() != 2205 && Game.currentMenu() != 0 && System.currentTimeMillis() < end; Game.pause(300)) {
            if (Game.currentMenu() == 6) {
                // On the awards strip, the tap at (120, 211) answers its picture.
                Game.tap(120, 211);
            } else if (Game.noticePhase() == 2) {
                seen.add(Game.notice());
                Game.key(Game.LEFT_SOFT);
            }
        }
        return seen;
    }

    @Test
    public void fullProgressLevelsUpThenMaxes() {
        TraceTest.enterTracing();
        // Progress is fixed point with 10 fraction bits: 14 << 10 = 14336 stands for 14 jobs.
        ints("progressBySlot")[0] = 14 << 10; // one job short of the 15 of level 0
        ResultsTest.finishJob();
        assertEquals("+1 progress", 15, ints("progressBySlot")[0] >> 10);
        // Full progress leaves only job 15 on the board; -1 marks an empty card place.
        assertArrayEquals("only the level-up job", new int[] {15, -1, -1}, java.util.Arrays.copyOf(ints("offeredJobs"), 3));
        answer();
        Game.waitUntil("the board", () -> Game.state() == 2205);

        Game.pause(1000);
        Game.tap(120, 120); // the level-up job's card and start: no design to choose
        Game.tap(50, 214);
        Game.waitUntil("the pen", () -> TraceTest.i("tracingPhase") == 2);
        assertEquals(15, Game.get("currentJob"));
        ResultsTest.finishJob();
        Set<Integer> seen = answer();
        assertEquals("level 1", 1, ints("slotLevels")[0]);
        assertEquals("progress starts over", 0, ints("progressBySlot")[0]);
        assertTrue("level-up notices " + seen, seen.contains(0x8002) && seen.contains(0x8004));
        assertEquals(2205, Game.state());

        // Level set straight to 2; updateStage runs with it before row 17 is played.
        ints("slotLevels")[0] = 2;
        Game.call("updateStage");
        play(17);
        seen = answer();
        assertEquals("level 3", 3, ints("slotLevels")[0]);
        // Bit 0 of maxedSlots belongs to slot 0.
        assertEquals("maxed bit", 1, (Integer) Game.get("maxedSlots") & 1);
        assertTrue("maxed notice " + seen, seen.contains(0x8003));
        assertEquals("a maxed character leaves the game (advanceState's step 8)", 0, Game.currentMenu());
    }
}
